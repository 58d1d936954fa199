/*
 * Dispatches each preview channel call by method name and posts exactly one Runnable with the
 * outcome to the main-thread handler. Metadata and single JPEG frames come from a short-lived
 * MediaMetadataRetriever. RGBA previews come from the preparation's cache or from a kept
 * PreviewDecoder. Other branches prepare or release the cache, or open, sample and close numbered
 * frame samplers. State shared between calls lives in the slots passed in: frameRef holds the open
 * decoder, streamRef the path it was opened on, videoSourceRef the retriever in use, cacheRef the
 * committed cache, and sequenceFrames with openSequences the open samplers by id. A failure inside
 * a branch becomes an error code chosen by method.
 */
package app.preview

import android.media.MediaMetadataRetriever
import android.os.Handler
import android.os.SystemClock
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

// The body of every preview call; runs on the preview executor and answers on the main thread.
object PreviewCallWork{
	/**
	 * Shared by all calls and starting at 0, so the first sampler id given out is 1.
	 */
	private val sequenceIds = AtomicInteger()

	/**
	 * Answers the call exactly once through handler, with a value or an error; a previewRgba
	 * request leaves requestsInFlight once answered.
	 */
	@Suppress("UNCHECKED_CAST")
	fun answer(
		call:MethodCall,
		preview:PreviewPreparation,
		handler:Handler,
		frameRef:Ref.ObjectRef<Any?>,
		streamRef:Ref.ObjectRef<Any?>,
		timeMs:Long,
		path:String?,
		sequenceFrames:LinkedHashMap<*, *>,
		openSequences:LinkedHashSet<*>,
		videoSourceRef:Ref.ObjectRef<Any?>,
		cacheRef:Ref.ObjectRef<Any?>,
		maxSize:Int,
		preferFastFrame:Boolean,
		accepted:Long,
		trackPreviewRequest:Boolean,
		result:MethodChannel.Result,
	){
		// The collections arrive untyped and these casts are unchecked, so a wrong element type
		// only shows when an element is read.
		val samplers = sequenceFrames as LinkedHashMap<Int, VideoFrameSampler>
		val ids = openSequences as LinkedHashSet<Int>
		// Null when the call has no id; samplers[null] then finds nothing and the call ends as
		// SEQUENCE_NOT_FOUND.
		val id = call.argument<Number>("id")?.toInt()
		// The sampler in use, whose debug info goes with its failure.
		var sampler:VideoFrameSampler? = null
		// Wrapping the value delays sending it until the handler's thread runs the Runnable.
		fun ok(value:Any?) = Runnable{ result.success(value) }
		// Records the sampler it finds, so that a later failure can carry that sampler's debug
		// info.
		fun sampler() = (samplers[id] ?: throw NoSuchElementException("Unknown sequence $id")).also{ sampler = it }
		val answer = try{
			when(call.method){
				"metadata" -> DurationReporter(result, retrieve(path, videoSourceRef, PreviewPreparation::durationMs))
				"frame" -> ok(retrieve(path, videoSourceRef){
					// Milliseconds become microseconds, and OPTION_CLOSEST asks for the nearest
					// frame rather than the nearest sync frame; a null frame ends as FRAME_FAILED.
					val frame = it.getFrameAtTime(timeMs * 1000L, MediaMetadataRetriever.OPTION_CLOSEST)
						?: error("Video frame unavailable at $timeMs ms")
					val bitmap = PreviewPreparation.scaled(frame, maxSize)
					mapOf("bytes" to PreviewPreparation.jpeg(bitmap), "width" to bitmap.width, "height" to bitmap.height)
				})
				"previewRgba" -> {
					val file = requireNotNull(path){"path is required"}
					// The committed cache that fast previews read; null while it is still being written.
					if(preferFastFrame)cacheRef.element = preview.cacheFor(file)?.takeIf{ it.committed }
					// The cache is tried only when preferFastFrame is set; a null from it falls
					// back to the decoder, which gets the same flag.
					val frame = (if(preferFastFrame) preview.fastFrame(file, timeMs, maxSize) else null)
						?: decoder(file, frameRef, streamRef, videoSourceRef).getFrameAt(maxSize, timeMs, preferFastFrame)
					// queueMs subtracts accepted from elapsedRealtime, so accepted must come from
					// that same clock.
					ok(mapOf(
						"width" to frame.width,
						"height" to frame.height,
						"rgba" to frame.rgba,
						"timeMs" to frame.timeMs,
						"convertMs" to frame.convertMs,
						"cached" to frame.cached,
						"queueMs" to (SystemClock.elapsedRealtime() - accepted),
					))
				}
				"previewPrepare" -> {
					// Returns the existing job for the same path; a closed preparation or a
					// negative time throws here and ends as PREVIEW_FAILED.
					preview.prepare(requireNotNull(path){"path is required"}, timeMs)
					// The cache is kept only once committed, so cacheRef stays null while the job
					// is still writing.
					cacheRef.element = preview.cacheFor(path)?.takeIf{ it.committed }
					ok(preview.status())
				}
				"previewStatus" -> ok(preview.status())
				"previewRelease" -> {
					// Dropping the job is what cancels it, because the job's cancel check compares
					// itself with preparation.job.
					preview.release()
					cacheRef.element = null
					ok(null)
				}
				"close" -> {
					// With streamRef cleared, the next previewRgba opens a new decoder.
					close(frameRef, streamRef)
					(videoSourceRef.element as MediaMetadataRetriever?)?.release()
					// The slot is cleared so that a later close does not release this retriever
					// again.
					videoSourceRef.element = null
					ok(null)
				}
				"sequenceOpen" -> {
					// Metadata gives milliseconds, and the sampler takes microseconds.
					val containerUs = retrieve(path, videoSourceRef, PreviewPreparation::durationMs) * 1000L
					// path!! cannot fail here, since retrieve above already required the path.
					// Points and offsets are accepted either as primitive arrays or as lists of
					// numbers.
					val opened = VideoFrameSampler(
						File(path!!),
						call.argument<Any>("points").let{ it as? DoubleArray ?: (it as List<*>).map{ p -> (p as Number).toDouble() }.toDoubleArray() },
						call.argument<Any>("offsets").let{ it as? IntArray ?: (it as List<*>).map{ o -> (o as Number).toInt() }.toIntArray() },
						requireNotNull(call.argument<Number>("outputBytes")){"outputBytes is required"}.toInt(),
						timeMs * 1000L,
						containerUs,
					)
					// The sampler is stored under the new id in both collections, and the id is
					// what the caller sends back later.
					val newId = sequenceIds.incrementAndGet()
					samplers[newId] = opened
					ids += newId
					ok(newId)
				}
				"sequenceSample" -> ok(sampler().getFrameBytes(timeMs * 1000L))
				"sequenceClose" -> {
					// Closing comes first: if close throws, the sampler stays registered and the
					// call ends as SEQUENCE_FAILED.
					sampler().close()
					samplers.remove(id)
					ids.remove(id)
					ok(null)
				}
				else -> Runnable{ result.notImplemented() }
			}
		}catch(e:Throwable){
			// Example: sequenceSample with an id that was already closed throws
			// NoSuchElementException in sampler() and is answered as SEQUENCE_NOT_FOUND.
			val code = when(call.method){
				"metadata" -> "METADATA_FAILED"
				"frame" -> "FRAME_FAILED"
				"sequenceOpen", "sequenceSample", "sequenceClose" ->
					if(e is NoSuchElementException) "SEQUENCE_NOT_FOUND" else "SEQUENCE_FAILED"
				else -> "PREVIEW_FAILED"
			}
			// Non-null only when sampler() ran before the failure.
			val details = sampler?.getDebugInfo()
			// A decoder that failed on a valid request is not trusted again: the next one reopens it.
			if(call.method == "previewRgba" && e !is IllegalArgumentException)close(frameRef, streamRef)
			// Falls back to toString when the exception has no message.
			Runnable{ result.error(code, e.message ?: e.toString(), details) }
		}
		// The in-flight count drops only after the answer has run on the main thread, so the
		// preparing job keeps waiting until then.
		handler.post{
			answer.run()
			if(trackPreviewRequest)preview.requestsInFlight.decrementAndGet()
		}
	}

	/**
	 * A retriever on path, held in videoSourceRef while in use and released after.
	 */
	private fun <T> retrieve(path:String?, videoSourceRef:Ref.ObjectRef<Any?>, block:(MediaMetadataRetriever)->T):T{
		val retriever = MediaMetadataRetriever()
		// Held in the slot while in use, so the close method can release a retriever that is still
		// busy.
		videoSourceRef.element = retriever
		try{
			// Inside the try, so a missing path or an unreadable file still releases the
			// retriever.
			retriever.setDataSource(requireNotNull(path){"path is required"})
			return block(retriever)
		}finally{
			videoSourceRef.element = null
			retriever.release()
		}
	}

	/**
	 * The decoder kept in frameRef, opened again when the path changes.
	 */
	private fun decoder(
		path:String,
		frameRef:Ref.ObjectRef<Any?>,
		streamRef:Ref.ObjectRef<Any?>,
		videoSourceRef:Ref.ObjectRef<Any?>,
	):PreviewDecoder{
		// On the first call both streamRef and path differ from null, and closing empty slots does
		// nothing. A new path closes the old decoder before a new one is opened.
		if(streamRef.element != path)close(frameRef, streamRef)
		(frameRef.element as PreviewDecoder?)?.let{ return it }
		// Each new decoder costs one extra retriever pass to read the duration.
		val durationMs = retrieve(path, videoSourceRef, PreviewPreparation::durationMs)
		return PreviewDecoder(File(path), durationMs).also{
			frameRef.element = it
			streamRef.element = path
		}
	}

	/**
	 * Both slots are cleared together, so streamRef never names a path without a decoder.
	 */
	private fun close(frameRef:Ref.ObjectRef<Any?>, streamRef:Ref.ObjectRef<Any?>){
		(frameRef.element as PreviewDecoder?)?.close()
		frameRef.element = null
		streamRef.element = null
	}
}
