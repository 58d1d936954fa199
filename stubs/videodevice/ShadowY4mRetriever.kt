// Stand-in for the phone's media parser (MediaMetadataRetriever): metadata and ARGB frames of a
// Y4M file.
package videodevice

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import java.io.IOException
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import kotlin.math.roundToInt

@Implements(MediaMetadataRetriever::class)
class ShadowY4mRetriever {
	private var source: Y4mFile? = null

	@Implementation
	fun setDataSource(path: String) {
		source = try {
			Y4mFile(path)
		} catch (e: IOException) {
			throw IllegalArgumentException(e.message, e)
		}
	}

	@Implementation
	fun extractMetadata(key: Int): String? {
		val s = source ?: return null
		return when (key) {
			MediaMetadataRetriever.METADATA_KEY_DURATION -> (s.durationUs / 1000).toString()
			MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH -> s.width.toString()
			MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT -> s.height.toString()
			MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION -> "0"
			else -> null
		}
	}

	/**
	 * Behind getFrameAtTime and getScaledFrameAtTime: OPTION_PREVIOUS_SYNC takes the frame at or
	 * before, NEXT_SYNC at or after, CLOSEST(_SYNC) the nearest; scaled frames keep the aspect.
	 */
	@Implementation
	fun _getFrameAtTime(
		timeUs: Long,
		option: Int,
		dstWidth: Int,
		dstHeight: Int,
		params: MediaMetadataRetriever.BitmapParams?,
	): Bitmap? {
		val s = source ?: throw IllegalStateException("No data source; only setDataSource(String) reads Y4M")
		val index = s.indexAt(timeUs, option)
		if (index >= s.frameCount) return null
		val frame = Bitmap.createBitmap(s.argb(index), s.width, s.height, Bitmap.Config.ARGB_8888)
		if (dstWidth <= 0 || dstHeight <= 0) return frame
		val scale = minOf(dstWidth.toDouble() / s.width, dstHeight.toDouble() / s.height)
		return Bitmap.createScaledBitmap(
			frame,
			maxOf(1, (s.width * scale).roundToInt()),
			maxOf(1, (s.height * scale).roundToInt()),
			true,
		)
	}

	@Implementation
	fun release() {
		source = null
	}
}
