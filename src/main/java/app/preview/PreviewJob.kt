package app.preview

import android.media.MediaMetadataRetriever
import apk.nativelibs.NativeLibraryLoader
import java.io.File
import java.util.concurrent.CancellationException

/**
 * One run of the preview preparation of one video: builds its cache file on a thread of its own, or
 * reads the one already built. State is preparing, then ready, failed or cancelled.
 */
class PreviewJob(
	val preparation:PreviewPreparation,
	val file:File,
	val startMs:Long,
):Runnable{
	// Named by the key, so a changed video gets a new file.
	val target = File(preparation.cacheDir, NativeLibraryLoader.computeCacheKey(file))
	@Volatile var state = "preparing"
	@Volatile var error:String? = null
	/**
	 * The cache being written, then the committed one; fast previews read it.
	 */
	@Volatile var cache:PreviewFileCache? = null

	/**
	 * A committed file that passes its checks makes the job ready at once; any other is built anew.
	 */
	fun start():PreviewJob{
		cache = runCatching{ NativeLibraryLoader.readCacheFile(target) }.getOrNull()
		if(cache != null)state = "ready"
		else Thread(this, "preview-job").apply{ isDaemon = true }.start()
		return this
	}

	override fun run(){
		val cancel = CancelCheck(preparation, this)
		var temp:File? = null
		var decoder:PreviewDecoder? = null
		try{
			temp = File.createTempFile(target.name, ".tmp", target.parentFile)
			val building = NativeLibraryLoader.createEmptyCache(temp).also{ cache = it }
			val durationMs = MediaMetadataRetriever().run{
				try{
					setDataSource(file.path)
					PreviewPreparation.durationMs(this)
				}finally{ release() }
			}
			decoder = PreviewDecoder(file, durationMs)
			decoder.seekToMs(startMs)
			while(true){
				// Scrubbing goes first: no thumbnail is decoded while previewRgba requests are in flight.
				while(preparation.requestsInFlight.get() > 0 && !cancel())Thread.sleep(5)
				val frame = decoder.getThumbnail(cancel) ?: break
				building.append(
					frame.timeUs,
					PreviewPreparation.jpeg(PreviewPreparation.toBitmap(frame.width, frame.height, frame.rgba)),
				)
			}
			decoder.close()
			if(cancel())throw CancellationException()
			building.commit(target)
			state = "ready"
		}catch(e:Throwable){
			decoder?.close()
			cache?.close()
			temp?.delete()
			error = e.message
			state = if(e is CancellationException || cancel()) "cancelled" else "failed"
		}
	}
}
