// Stand-in for the phone's media parser: reads a Y4M file (YUV4MPEG2, 4:2:0) for the
// MediaExtractor and MediaMetadataRetriever shadows.
package videodevice

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.RandomAccessFile
import kotlin.math.roundToInt

/** Bytes of one 4:2:0 frame: the Y plane and the two half-size chroma planes. */
internal fun yuv420Size(width: Int, height: Int) = width * height + 2 * ((width + 1) / 2) * ((height + 1) / 2)

internal class Y4mFile(path: String) {
	private val file = File(path)
	val width: Int
	val height: Int
	private val rateNum: Long
	private val rateDen: Long
	val frameSize: Int
	private val offsets = ArrayList<Long>()

	init {
		val length = file.length()
		BufferedInputStream(FileInputStream(file)).use { input ->
			var pos = 0L
			// One line as ISO-8859-1, or null at end of file.
			fun line(): String? {
				val text = StringBuilder()
				while (true) {
					val b = input.read()
					if (b < 0) return null
					pos++
					if (b == '\n'.code) return text.toString()
					text.append(b.toChar())
				}
			}
			val params = line()?.split(' ') ?: emptyList()
			require(params.firstOrNull() == "YUV4MPEG2") { "Not a Y4M file: $path" }
			fun param(tag: Char) = params.drop(1).firstOrNull { it.startsWith(tag) }?.substring(1)
			width = requireNotNull(param('W')).toInt()
			height = requireNotNull(param('H')).toInt()
			val rate = requireNotNull(param('F')).split(':')
			require(rate.size == 2) { "Bad Y4M frame rate" }
			rateNum = rate[0].toLong()
			rateDen = rate[1].toLong()
			require(width > 0 && height > 0 && rateNum > 0 && rateDen > 0)
			require(param('C')?.startsWith("420") ?: true) { "Only 4:2:0 Y4M is supported" }
			frameSize = yuv420Size(width, height)
			// A truncated last frame is ignored.
			while (true) {
				val frame = line() ?: break
				require(frame.startsWith("FRAME")) { "Bad Y4M frame header" }
				if (pos + frameSize > length) break
				offsets += pos
				input.skipNBytes(frameSize.toLong())
				pos += frameSize
			}
		}
	}

	val frameCount get() = offsets.size
	val durationUs get() = timeUs(frameCount)
	val frameRate get() = ((rateNum + rateDen / 2) / rateDen).toInt()

	/** Frame index * den/num seconds, in whole microseconds (rounded down). */
	fun timeUs(index: Int) = index * 1_000_000L * rateDen / rateNum

	/**
	 * The frame for timeUs: mode 0 at or before (frame 0 if none), 1 at or after, 2 or more the
	 * nearest (the earlier on a tie). Returns frameCount when there is none.
	 */
	fun indexAt(timeUs: Long, mode: Int): Int {
		val before = (0 until frameCount).lastOrNull { timeUs(it) <= timeUs } ?: 0
		val after = (0 until frameCount).firstOrNull { timeUs(it) >= timeUs } ?: frameCount
		return when {
			mode == 0 -> before
			mode == 1 -> after
			after < frameCount && timeUs(after) - timeUs < timeUs - timeUs(before) -> after
			else -> before
		}
	}

	/** Y, U and V planes of one frame. */
	fun readFrame(index: Int): ByteArray = ByteArray(frameSize).also { bytes ->
		RandomAccessFile(file, "r").use {
			it.seek(offsets[index])
			it.readFully(bytes)
		}
	}

	/** One frame as ARGB pixels, BT.601 limited range. */
	fun argb(index: Int): IntArray {
		val data = readFrame(index)
		val chromaWidth = (width + 1) / 2
		val uStart = width * height
		val vStart = uStart + chromaWidth * ((height + 1) / 2)
		fun clamp(value: Double) = value.roundToInt().coerceIn(0, 255)
		return IntArray(width * height) { i ->
			val c = (i / width / 2) * chromaWidth + (i % width) / 2
			val y = 1.164 * ((data[i].toInt() and 255) - 16)
			val u = (data[uStart + c].toInt() and 255) - 128
			val v = (data[vStart + c].toInt() and 255) - 128
			(255 shl 24) or (clamp(y + 1.596 * v) shl 16) or
				(clamp(y - 0.813 * v - 0.391 * u) shl 8) or clamp(y + 2.018 * u)
		}
	}
}
