/*
 * Drives MainActivity's app/preview channel under Robolectric against a small Y4M video written
 * into the cache directory, and checks the frame cache file that preparation leaves there. JUnit
 * makes a new instance for each test, so each test gets its own activity and freshly written
 * video. Calls go through the call helper, which idles the main looper until an answer comes.
 * Preparation is polled through previewStatus until it leaves the preparing state. The cache file
 * is named by a key computed from the video's bytes, and its reading, writing and format checks
 * are tested directly through NativeLibraryLoader.
 */
package app.preview

import apk.nativelibs.NativeLibraryLoader
import com.example.lightmx.MainActivity
import example.Answer
import example.call
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import videodevice.writeY4m

@RunWith(RobolectricTestRunner::class)
class PreviewPreparationTest{
	private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
	private val activity = controller.get()
	/**
	 * The video is 32x16 at 10 frames a second, so frame i starts at i * 100 ms.
	 */
	private val video = writeY4m(File(activity.cacheDir, "v.y4m"), 32, 16, COLOURS, 10)
	/**
	 * This is the cache file for this video; the key changes with the video's bytes, as the last
	 * test shows.
	 */
	private val key = File(activity.cacheDir, NativeLibraryLoader.computeCacheKey(video))

	/**
	 * Every preview call carries the video's path; the !! fails the test when no answer comes
	 * within call's time limit.
	 */
	private fun preview(method:String, vararg args:Pair<String, Any>) =
		activity.call("app/preview", method, mapOf("path" to video.path, *args))!!

	/**
	 * Polls up to 1000 times, 10 ms apart, so a preparation gets about ten seconds to leave the
	 * preparing state.
	 */
	private fun state(status:() -> Any?):Map<*, *>{
		repeat(1000){
			(status() as Map<*, *>).let{ if(it["state"] != "preparing")return it }
			Thread.sleep(10)
		}
		error("Still preparing")
	}

	/**
	 * Lists everything in the cache directory except the video, so a leftover cache or temporary
	 * file shows up.
	 */
	private fun files() = activity.cacheDir.list()!!.filter{ it != video.name }

	@Test
	fun preparesTheCacheReadsItAgainAndServesFastFrames(){
		preview("previewPrepare", "timeMs" to 100)
		assertEquals(mapOf("state" to "ready", "path" to video.path, "frames" to 4, "error" to null), state{ preview("previewStatus").value })
		// Prepared from timeMs 100, the index holds the four frames from 100 ms to 400 ms.
		assertEquals(listOf(100_000L, 200_000L, 300_000L, 400_000L), NativeLibraryLoader.readCacheFile(key).index.keys.toList())
		val fast = preview("previewRgba", "timeMs" to 240, "maxSize" to 16, "fastPreview" to true).value as Map<*, *>
		// maxSize 16 halves the 32x16 video to 16x8; 240 ms is 40 ms from the 200 ms frame and 60
		// ms from the 300 ms one, so the 200 ms frame is served.
		assertEquals(listOf(16, 8, 200L, true), listOf(fast["width"], fast["height"], fast["timeMs"], fast["cached"]))
		// At 10 frames a second, 200 ms is frame 2.
		assertEquals(2, frameOf(fast["rgba"] as ByteArray, 4 * 60))
		// Released and prepared again: read from the file at once; a truncated file is built anew.
		preview("previewRelease")
		// There is no polling here: the first answer is already ready, because the existing cache
		// file is read at once.
		assertEquals("ready", (preview("previewPrepare").value as Map<*, *>)["state"])
		preview("previewRelease")
		RandomAccessFile(key, "rw").use{ it.setLength(it.length() - 1) }
		preview("previewPrepare")
		// The rebuilt cache holds five frames, one more than the index started at 100 ms.
		assertEquals(5, state{ preview("previewStatus").value }["frames"])
		assertEquals(5, NativeLibraryLoader.readCacheFile(key).frameCount())
	}

	@Test
	fun releaseAndDestroyStopARunningJobAndLeaveNoFile(){
		val disposer = MainActivity::class.java.getDeclaredField("previewDisposer").apply{ isAccessible = true }
		val preparation = (disposer.get(activity) as PreviewDisposer).preview
		// A previewRgba request in flight holds the job before its first thumbnail.
		preparation.requestsInFlight.incrementAndGet()
		preview("previewPrepare")
		// Release answers success with no value even while the job is held.
		assertEquals(Answer("success", null), preview("previewRelease"))
		assertEquals("cancelled", state{ preview("previewStatus").value }["state"])
		assertEquals(listOf<String>(), files())
		preview("previewPrepare")
		controller.pause().stop().destroy()
		// Destroying the activity clears the stub's engine, and call needs that engine, so status
		// is read from the preparation object itself.
		assertEquals("cancelled", state(preparation::status)["state"])
		assertEquals(listOf<String>(), files())
	}

	@Test
	fun fileCacheServesTheNearestFrameAndOnlyNearOnesBeforeCommit(){
		val cache = NativeLibraryLoader.createEmptyCache(File(activity.cacheDir, "c.tmp"))
		cache.append(60_000, byteArrayOf(6))
		cache.append(200_000, byteArrayOf(20))
		// While written: only a frame within 50 ms, even past the last one; the earlier one on a tie.
		assertEquals(listOf(6.toByte(), null, 20.toByte()), listOf(100_000L, 130_000L, 240_000L).map{ cache.readNearest(it)?.second?.single() })
		// An append at a time not after the last one throws.
		assertThrows(IllegalArgumentException::class.java){ cache.append(60_000, byteArrayOf(1)) }
		// A frame one byte over 2 MiB is rejected.
		assertThrows(IllegalArgumentException::class.java){ cache.append(300_000, ByteArray(2097153)) }
		cache.commit(key)
		// After commit the 50 ms limit no longer holds: 130 ms is a 70 ms tie and gives the
		// earlier 60 ms frame, 131 ms is nearer 200 ms, and 900 ms still gets the last frame.
		assertEquals(listOf(60_000L, 200_000L, 200_000L), listOf(130_000L, 131_000L, 900_000L).map{ cache.readNearest(it)?.first })
	}

	@Test
	fun readCacheFileChecksHeaderCountEntriesAndTrailingBytes(){
		// Writes a cache file by hand: the magic, version 1 and a count as ints, then for each
		// entry a long time, an int size and that many bytes, then any trailing bytes.
		fun file(count:Int, vararg entries:Pair<Long, Int>, magic:Int = 0x4c4d5056, trailing:Int = 0) = File(activity.cacheDir, "c").apply{
			RandomAccessFile(this, "rw").use{ out ->
				out.setLength(0)
				out.writeInt(magic)
				out.writeInt(1)
				out.writeInt(count)
				for((timeUs, size) in entries){ out.writeLong(timeUs); out.writeInt(size); out.write(ByteArray(size)) }
				out.write(ByteArray(trailing))
			}
		}
		// 24 is where the only entry's data starts: 12 header bytes, 8 for the time and 4 for the
		// size.
		assertEquals(listOf(FrameEntry(2, 5, 24)), NativeLibraryLoader.readCacheFile(file(1, 5L to 2)).index.values.toList())
		// Each of these is rejected in turn: a wrong magic, a zero count, a count above the
		// entries, a repeated time, an empty entry and a trailing byte.
		for(bad in listOf(file(1, 5L to 2, magic = 0), file(0), file(2, 5L to 2), file(2, 5L to 2, 5L to 2), file(1, 5L to 0), file(1, 5L to 2, trailing = 1))){
			assertThrows(Exception::class.java){ NativeLibraryLoader.readCacheFile(bad) }
		}
		val before = NativeLibraryLoader.computeCacheKey(video)
		// One appended byte must change the 64-character key.
		video.appendBytes(byteArrayOf(0))
		assertEquals(64, before.length)
		assertEquals(false, before == NativeLibraryLoader.computeCacheKey(video))
	}
}
