// Stand-in for the phone's media parser (MediaExtractor): one raw video track read from a Y4M
// file, one sample per frame, every frame a sync frame.
package videodevice

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.IOException
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowY4mExtractor {
	private var source: Y4mFile? = null
	private var selected = false
	private var index = 0

	private val current get() = source?.takeIf { selected && index < it.frameCount }

	@Implementation
	fun setDataSource(path: String) {
		source = try {
			Y4mFile(path)
		} catch (e: IllegalArgumentException) {
			throw IOException(e.message, e)
		}
		index = 0
	}

	@Implementation
	fun getTrackCount() = if (source == null) 0 else 1

	@Implementation
	fun getTrackFormat(track: Int): MediaFormat {
		val s = source?.takeIf { track == 0 } ?: throw IllegalArgumentException("No track $track")
		return MediaFormat.createVideoFormat("video/raw", s.width, s.height).apply {
			setLong(MediaFormat.KEY_DURATION, s.durationUs)
			setInteger(MediaFormat.KEY_FRAME_RATE, s.frameRate)
			setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, s.frameSize)
		}
	}

	@Implementation
	fun selectTrack(track: Int) {
		require(source != null && track == 0) { "No track $track" }
		selected = true
	}

	/** Writes the frame's Y, U and V planes at offset; position and limit then frame it. */
	@Implementation
	fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
		val s = current ?: return -1
		val bytes = s.readFrame(index)
		require(buffer.capacity() - offset >= bytes.size) { "Sample buffer too small" }
		buffer.clear()
		buffer.position(offset)
		buffer.put(bytes)
		buffer.flip()
		buffer.position(offset)
		return bytes.size
	}

	@Implementation
	fun getSampleTime() = current?.timeUs(index) ?: -1L

	@Implementation
	fun getSampleFlags() = if (current == null) -1 else MediaExtractor.SAMPLE_FLAG_SYNC

	@Implementation
	fun advance(): Boolean {
		val s = current ?: return false
		index++
		return index < s.frameCount
	}

	/** SEEK_TO_PREVIOUS_SYNC: frame at or before; NEXT_SYNC: at or after; CLOSEST_SYNC: nearest. */
	@Implementation
	fun seekTo(timeUs: Long, mode: Int) {
		source?.let { index = it.indexAt(timeUs, mode) }
	}

	@Implementation
	fun release() {
		source = null
		selected = false
	}
}
