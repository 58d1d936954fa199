package app.preview

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt

/**
 * Holds the current preview preparation: at most one job runs, for one video; its cache files sit
 * in cacheDir.
 */
class PreviewPreparation(
	val cacheDir:File,
):Closeable{
	/**
	 * previewRgba requests in flight: added on arrival, taken off once answered.
	 */
	val requestsInFlight = AtomicInteger()
	/**
	 * The current job; any other job is cancelled.
	 */
	@Volatile var job:PreviewJob? = null
		private set
	// The job previewStatus reports: the current one, or one released while still running.
	@Volatile private var shown:PreviewJob? = null
	@Volatile var closed = false
		private set

	/**
	 * Keeps the job running or done for this path; any other path starts a new job and so cancels
	 * the old one.
	 */
	@Synchronized
	fun prepare(path:String, startMs:Long):PreviewJob{
		check(!closed){"Preview preparation closed"}
		job?.takeIf{ it.file == File(path) && it.state in setOf("preparing", "ready") }?.let{ return it }
		require(startMs >= 0L)
		return PreviewJob(this, File(path), startMs).also{
			job = it
			shown = it
		}.start()
	}

	fun status():Map<String, Any?> = shown.let{
		mapOf(
			"state" to (it?.state ?: "idle"),
			"path" to it?.file?.path,
			"frames" to (it?.cache?.frameCount() ?: 0),
			"error" to it?.error,
		)
	}

	/**
	 * Cancels the job and forgets its cache; a job still running stays shown until it has stopped.
	 */
	@Synchronized
	fun release(){
		shown = job?.takeIf{ it.state == "preparing" }
		job = null
	}

	/**
	 * The current job's cache when it is of this path (any path when null) and not failed.
	 */
	fun cacheFor(path:String?):PreviewFileCache? =
		job?.takeIf{ (path == null || it.file == File(path)) && it.state in setOf("preparing", "ready") }?.cache

	/**
	 * The cached frame nearest timeMs as RGBA, longer side at most maxSize; null when the cache is
	 * of another path or has no frame near enough yet.
	 */
	fun fastFrame(path:String, timeMs:Long, maxSize:Int):PreviewFrame?{
		require(maxSize in 16..1280)
		val cache = cacheFor(path) ?: return null
		val start = SystemClock.elapsedRealtime()
		// A cache closed or deleted under the read gives no frame rather than an error.
		val (timeUs, bytes) = runCatching{ cache.readNearest(timeMs * 1000L) }.getOrNull() ?: return null
		val bitmap = scaled(BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return null, maxSize)
		return PreviewFrame(
			bitmap.width,
			bitmap.height,
			toRgba(bitmap),
			timeUs / 1000L,
			SystemClock.elapsedRealtime() - start,
			true,
		)
	}

	@Synchronized
	override fun close(){
		closed = true
		release()
	}

	companion object{
		/**
		 * True once the job is no longer the preparation's current one, or the preparation is closed.
		 */
		fun cancelled(preparation:PreviewPreparation, job:PreviewJob):Boolean =
			preparation.closed || preparation.job !== job

		fun durationMs(retriever:MediaMetadataRetriever):Long =
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull()
				?: error("Video duration unavailable")

		/**
		 * Never upscales: 1920x1080 at 640 gives 640x360.
		 */
		fun scaled(bitmap:Bitmap, maxSize:Int):Bitmap{
			require(maxSize > 0)
			val scale = maxSize.toDouble() / maxOf(bitmap.width, bitmap.height)
			if(scale >= 1.0)return bitmap
			return Bitmap.createScaledBitmap(
				bitmap,
				maxOf(1, (bitmap.width * scale).roundToInt()),
				maxOf(1, (bitmap.height * scale).roundToInt()),
				true,
			)
		}

		// Quality 84, as the cache key says.
		fun jpeg(bitmap:Bitmap):ByteArray = ByteArrayOutputStream().also{
			check(bitmap.compress(Bitmap.CompressFormat.JPEG, 84, it)){"JPEG encoding failed"}
		}.toByteArray()

		fun toBitmap(width:Int, height:Int, rgba:ByteArray):Bitmap = Bitmap.createBitmap(
			IntArray(width * height){ i ->
				(255 shl 24) or
					((rgba[i * 4].toInt() and 255) shl 16) or
					((rgba[i * 4 + 1].toInt() and 255) shl 8) or
					(rgba[i * 4 + 2].toInt() and 255)
			},
			width,
			height,
			Bitmap.Config.ARGB_8888,
		)

		fun toRgba(bitmap:Bitmap):ByteArray{
			val pixels = IntArray(bitmap.width * bitmap.height)
			bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
			val rgba = ByteArray(pixels.size * 4)
			pixels.forEachIndexed{ i, pixel ->
				rgba[i * 4] = (pixel shr 16).toByte()
				rgba[i * 4 + 1] = (pixel shr 8).toByte()
				rgba[i * 4 + 2] = pixel.toByte()
				rgba[i * 4 + 3] = (pixel ushr 24).toByte()
			}
			return rgba
		}
	}
}
