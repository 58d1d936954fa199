/*
 * Runs one of two background jobs chosen by mode, with its inputs packed into generic slots that
 * run casts back to their real types. The update job passes path, version and size to
 * MainActivity.prepareUpdateFile and posts the outcome, success or failure, to the UI thread. The
 * release job closes every sampler, decoder and retriever held in the shared map and references,
 * then empties them.
 */
package app.preview

import android.media.MediaMetadataRetriever
import com.example.lightmx.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import tasks.ResultTask
import ui.ActivityTask

// mode 0 prepares an update file and reports back on the UI thread, any other mode releases preview resources
class BackgroundTask private constructor(
	val mode:Int,
	val target:Any,
	val first:Serializable?,
	val second:Serializable?,
	val third:Serializable?,
	val fourth:Serializable?,
	val last:Any,
):Runnable{
	@Suppress("UNCHECKED_CAST")
	override fun run(){
		when(mode){
			0 -> {
				val activity = target as MainActivity
				val callback = last as MethodChannel.Result
				try{
					val file = activity.prepareUpdateFile(
						first as String,
						third as Long?,
						second as String,
						fourth as Long?
					)
					// Both outcomes go through runOnUiThread, so the Flutter result is answered
					// from the main thread.
					activity.runOnUiThread (
						ActivityTask(
							activity,
							callback,
							file,
							4
						)
					)
				}catch(e:Exception){
					activity.runOnUiThread(ResultTask(5, callback, e))
				}
			}
			else -> {
				val sequenceFrames = target as LinkedHashMap<*, *>
				// Each sampler is closed before the map is cleared, so none is dropped while still
				// open.
				for(reader in sequenceFrames.values)(reader as VideoFrameSampler).close()
				sequenceFrames.clear()
				(first as LinkedHashSet<*>).clear()
				val frameRef = second as Ref.ObjectRef<Any?>
				(frameRef.element as PreviewDecoder?)?.close()
				frameRef.element = null
				(third as Ref.ObjectRef<Any?>).element = null
				val videoSourceRef = fourth as Ref.ObjectRef<Any?>
				(videoSourceRef.element as MediaMetadataRetriever?)?.release()
				videoSourceRef.element = null
				(last as Ref.ObjectRef<Any?>).element = null
			}
		}
	}
	/**
	 * Slots are filled as path, versionName, versionCode, sizeBytes; run reads first, third,
	 * second, fourth to restore prepareUpdateFile's argument order.
	 */
	constructor(
		activity:MainActivity,
		path:String,
		versionCode:Long?,
		versionName:String,
		sizeBytes:Long?,
		callback:MethodChannel.Result
	):this(
		0,
		activity,
		path,
		versionName,
		versionCode,
		sizeBytes,
		callback
	)
	constructor(
		sequenceFrames:LinkedHashMap<*, *>,
		openSequences:LinkedHashSet<*>,
		frameRef:Ref.ObjectRef<Any?>,
		streamRef:Ref.ObjectRef<Any?>,
		videoSourceRef:Ref.ObjectRef<Any?>,
		cacheRef:Ref.ObjectRef<Any?>
	):this(
		1,
		sequenceFrames,
		openSequences,
		frameRef,
		streamRef,
		videoSourceRef,
		cacheRef
	)
}
