/*
 * Receives preview method calls from Flutter on the calling thread and reads the shared arguments,
 * filling in defaults. It then hands these values, the shared frame state and the result to
 * PreviewCallWork.answer on the executor. Only the listed method names get past the first check.
 */
package app.preview

import android.os.Handler
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class PreviewCallHandler(
	val preview:PreviewPreparation,
	val executor: ExecutorService,
	val handler: Handler,
	val frameRef: Ref.ObjectRef<Any?>,
	val streamRef: Ref.ObjectRef<Any?>,
	val sequenceFrames:LinkedHashMap<*, *>,
	val openSequences:LinkedHashSet<*>,
	val videoSourceRef: Ref.ObjectRef<Any?>,
	val cacheRef: Ref.ObjectRef<Any?>,
):MethodChannel.MethodCallHandler{
	override fun onMethodCall(call:MethodCall, result:MethodChannel.Result){
		// Unlisted methods are rejected before the request counter is touched or any work is
		// queued.
		if(!setOf(
			"metadata",
			"frame",
			"previewRgba",
			"previewPrepare",
			"previewStatus",
			"previewRelease",
			"close",
			"sequenceOpen",
			"sequenceSample",
			"sequenceClose",
		).contains(call.method))return result.notImplemented()
		val path = call.argument<String>("path")
		// Missing timeMs or maxSize arguments fall back to 0 and 640.
		val timeMs = call.argument<Number>("timeMs")
			?.toLong() ?:0L
		val maxSize = call.argument<Number>("maxSize")
			?.toInt() ?:640
		val preferFastFrame = call.method == "previewRgba" &&
			call.argument<Boolean>("fastPreview") ==true
		// Taken before queueing, so the worker receives the time the call arrived rather than its
		// own start time.
		val accepted = SystemClock.elapsedRealtime()
		val trackPreviewRequest = call.method == "previewRgba"
		// Preview requests are counted before the work is queued
		if(trackPreviewRequest)preview.requestsInFlight.incrementAndGet()
		executor.execute {
			PreviewCallWork.answer(
				call,
				preview,
				handler,
				frameRef,
				streamRef,
				timeMs,
				path,
				sequenceFrames,
				openSequences,
				videoSourceRef,
				cacheRef,
				maxSize,
				preferFastFrame,
				accepted,
				trackPreviewRequest,
				result,
			)
		}
	}
}
