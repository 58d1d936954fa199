/*
 * Tests the preview channel end to end, and PreviewDecoder and FrameTiming directly, on a 32x16
 * Y4M video written by writeY4m. The video has ten frames at 10 fps, and each frame is a flat
 * colour from COLOURS, so one pixel tells which frame was returned. Every call sends the video's
 * path along with its other arguments.
 */
package app.preview

import android.graphics.BitmapFactory
import com.example.lightmx.MainActivity
import example.Answer
import example.call
import java.io.File
import kotlin.math.abs
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import videodevice.writeY4m

// Frame i of the test videos is COLOURS[i % 5]; at 10 frames a second frame i starts at i * 100 ms.
val COLOURS = listOf(0xC03020, 0x20C040, 0x3040C0, 0xC0C030, 0x808080)

/**
 * Which of COLOURS the pixel at byte offset at is (RGB or RGBA bytes), or -1 when none is near.
 */
fun frameOf(bytes:ByteArray, at:Int = 0) = frameOf(
	(bytes[at].toInt() and 255 shl 16) or (bytes[at + 1].toInt() and 255 shl 8) or (bytes[at + 2].toInt() and 255)
)

/**
 * Each channel must lie within 12 of the listed colour: 0xC23121 gives 0, and a colour far from
 * all of them gives -1.
 */
fun frameOf(rgb:Int) = COLOURS.indexOfFirst{ c -> listOf(16, 8, 0).all{ abs((c shr it and 255) - (rgb shr it and 255)) <= 12 } }

@RunWith(RobolectricTestRunner::class)
class PreviewChannelTest{
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	/**
	 * COLOURS + COLOURS gives ten frames, so the video lasts 1000 ms.
	 */
	private val video = writeY4m(File(activity.cacheDir, "v.y4m"), 32, 16, COLOURS + COLOURS, 10)

	private fun preview(method:String, vararg args:Pair<String, Any>) =
		activity.call("app/preview", method, mapOf("path" to video.path, *args))!!

	@Test
	fun metadataCloseAndUnknownMethods(){
		// Ten frames of 100 ms give 1000 ms.
		assertEquals(Answer("success", mapOf("durationMs" to 1000L)), preview("metadata"))
		assertEquals(Answer("success", null), preview("close"))
		assertEquals(Answer("notImplemented"), preview("thumbnail"))
	}

	@Test
	fun frameGivesTheFrameAtTheTimeAsScaledJpeg(){
		// 210 ms lies inside frame 2. 90 ms is nearer 100 than 0, so it gives frame 1.
		for((timeMs, frame) in listOf(210L to 2, 90L to 1)){
			val value = preview("frame", "timeMs" to timeMs, "maxSize" to 16).value as Map<*, *>
			// maxSize 16 halves 32x16 to 16x8.
			assertEquals(listOf(16, 8), listOf(value["width"], value["height"]))
			val bitmap = (value["bytes"] as ByteArray).let{ BitmapFactory.decodeByteArray(it, 0, it.size) }
			assertEquals(frame, frameOf(bitmap.getPixel(8, 4) and 0xFFFFFF))
		}
	}

	@Test
	fun previewRgbaGivesTheNearestFrameAndRejectsBadRequests(){
		for((timeMs, frame) in listOf(240L to 2, 60L to 1)){
			// 240 is nearer 200 than 300, so it gives frame 2; 60 is nearer 100 than 0, so it
			// gives frame 1. cached is false because no cache was prepared.
			val value = preview("previewRgba", "timeMs" to timeMs, "maxSize" to 16).value as Map<*, *>
			assertEquals(listOf(16, 8, frame * 100L, false), listOf(value["width"], value["height"], value["timeMs"], value["cached"]))
			// Byte 240 is pixel 60 of the 16x8 frame.
			assertEquals(frame, frameOf(value["rgba"] as ByteArray, 4 * 60))
		}
		// A maxSize of 8 and a time at the video's duration both end as PREVIEW_FAILED.
		assertEquals("PREVIEW_FAILED", preview("previewRgba", "maxSize" to 8).code)
		assertEquals("PREVIEW_FAILED", preview("previewRgba", "timeMs" to 1000).code)
	}

	@Test
	fun sequenceSamplesTheOffsetsAskedUntilClosed(){
		// Two offsets into a nine-byte output: pixels land at bytes 0 and 6, and bytes 3 to 5 stay
		// zero.
		val open = mapOf("points" to listOf(0.0, 0.0, 1.0, 1.0), "offsets" to listOf(0, 6), "outputBytes" to 9)
		val id = preview("sequenceOpen", *open.toList().toTypedArray()).value as Int
		for((timeMs, frame) in listOf(100L to 1, 320L to 3)){
			val bytes = preview("sequenceSample", "id" to id, "timeMs" to timeMs).value as ByteArray
			// 320 is nearest the frame at 300, so it gives frame 3.
			assertEquals(listOf(frame, frame), listOf(frameOf(bytes, 0), frameOf(bytes, 6)))
			assertArrayEquals(ByteArray(3), bytes.copyOfRange(3, 6))
		}
		assertEquals(Answer("success", null), preview("sequenceClose", "id" to id))
		// Once closed, the id is unknown.
		assertEquals("SEQUENCE_NOT_FOUND", preview("sequenceSample", "id" to id).code)
		// A single point is rejected when the sampler is opened.
		assertEquals("SEQUENCE_FAILED", preview("sequenceOpen", "points" to listOf(0.5), "offsets" to listOf(0), "outputBytes" to 3).code)
		// Sampled frames with the same time and pixels are equal, whatever arrays hold them.
		assertEquals(RgbFrame(100, byteArrayOf(1, 2)), RgbFrame(100, byteArrayOf(1, 2)))
	}

	@Test
	fun decoderStepsForwardSeeksBackOrFarAndServesSmallCachedFrames(){
		PreviewDecoder(video, 1000).use{ decoder ->
			fun frame(timeMs:Long, exact:Boolean = false) = decoder.getFrameAt(16, timeMs, exact)
				.let{ listOf(frameOf(it.rgba), it.timeMs, it.cached, decoder.getSeekCount()) }
			// Seek counts: 200 needs one seek, 300 steps forward without one, 100 seeks back, and
			// 900 seeks far ahead, for three in all.
			assertEquals(listOf(2, 200L, false, 1), frame(200))
			assertEquals(listOf(3, 300L, false, 1), frame(300))
			assertEquals(listOf(1, 100L, false, 2), frame(100))
			assertEquals(listOf(4, 900L, false, 3), frame(900))
			// Within 60 ms of a frame decoded before: its small copy, earlier frame on a tie.
			assertEquals(listOf(3, 300L, true, 3), frame(340, true))
			// 150 lies 50 ms from both 100 and 200.
			assertEquals(listOf(1, 100L, true, 3), frame(150, true))
		}
	}

	@Test
	fun frameTimingKeepsTimesWithinTheTrack(){
		// 3,000,500 µs divided as whole numbers gives 3000 ms.
		val timing = FrameTiming(2_000_000, 3_000_500)
		assertEquals(3000L, timing.containerDurationMs)
		// 2,500,000 lies past the 2 s track and clamps to its last microsecond.
		assertEquals(listOf(0L, 1_500_000L, 1_999_999L), listOf(-5L, 1_500_000L, 2_500_000L).map(timing::toVideoUs))
		// A track without a duration takes the container's.
		assertEquals(2_999_999L, FrameTiming(0, 3_000_000).toVideoUs(5_000_000))
	}
}
