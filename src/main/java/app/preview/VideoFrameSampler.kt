/*
 * Samples a fixed set of normalized points from the frames of a video file's first video track and
 * returns them as packed RGB bytes. The constructor validates the inputs, opens the track, seeks
 * to the sync frame before the start time and starts a decoder that outputs flexible YUV. Each
 * getFrameBytes call moves the decoder forward frame by frame until it passes the requested time,
 * then returns the nearer of the two frames on either side of that time. convertImageToRgb turns
 * each decoded image into RGB at the cached sample offsets, handling rotation, colour standard and
 * range. close releases the decoder and extractor and is also called when construction fails.
 */
package app.preview

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.SystemClock
import java.io.Closeable
import java.io.File
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * Each pair in points is an (x, y) position in 0..1 on the displayed frame, and each pair writes
 * one RGB triple at the matching entry of outputOffsets inside a buffer of outputBytes. Bytes not
 * named by any offset stay zero.
 */
class VideoFrameSampler(
    file: File,
    val points: DoubleArray,
    val outputOffsets: IntArray,
    val outputBytes: Int,
    seekUs: Long,
    containerDurationUs: Long,
) : Closeable {
    val extractor = MediaExtractor()
    var codec: MediaCodec? = null
    var codecStarted = false
    val startTimeMs = SystemClock.elapsedRealtime()
    val bufferInfo = MediaCodec.BufferInfo()
    var videoDurationUs = 0L
    /**
     * Converts caller times to video-track times; it stays null until configure reaches the
     * track's duration.
     */
    var timing: FrameTiming? = null
    /**
     * previousFrame and currentFrame are the two decoded frames on either side of the last
     * requested time; currentFrame is null once the stream is exhausted.
     */
    var previousFrame: RgbFrame? = null
    var currentFrame: RgbFrame? = null
    var rotationDegrees = 0
    var colorStandard = MediaFormat.COLOR_STANDARD_BT709
    var fullRange = false
    var decoderName = ""
    var inputEnded = false
    var outputEnded = false
    var sampledFrames = 0
    var decodedFrames = 0
    var requestedUs = -1L
    var decodedTimeUs = -1L
    /**
     * Names the current step so getDebugInfo can report where a failure happened.
     */
    var phase = "validate_source"
    /**
     * Absolute buffer indices per sample point, valid only while cropKey matches the image layout.
     */
    var yOffsets = IntArray(0)
    var uOffsets = IntArray(0)
    var vOffsets = IntArray(0)
    var cropKey: List<Int>? = null

    init {
        try {
            configure(file, seekUs, containerDurationUs)
        } catch (error: Exception) {
            // Releases any native decoder or extractor that configure opened before it threw.
            close()
            throw error
        }
    }

    private fun configure(file: File, seekUs: Long, containerDurationUs: Long) {
        // Size limits apply before any parsing, and every require failure surfaces as
        // IllegalArgumentException.
        require(file.isFile && file.length() in 1..MAX_VIDEO_BYTES)
        require(points.isNotEmpty() && points.size % 2 == 0 && points.size <= MAX_POINTS)
        require(points.all { !it.isInfinite() && !it.isNaN() && it in 0.0..1.0 })
        require(outputOffsets.size * 2 == points.size)
        require(outputBytes in 3..MAX_FRAME_BYTES && outputBytes % 3 == 0)
        // Each offset must start a whole triple that fits in the buffer; for example, with
        // outputBytes 6 only offsets 0 and 3 pass.
        require(outputOffsets.all { it >= 0 && it % 3 == 0 && it + 2 < outputBytes })
        require(outputOffsets.distinct().size == outputOffsets.size)
        phase = "read_video_track"
        extractor.setDataSource(file.canonicalPath)
        // Only the first track whose MIME type starts with video/ is decoded, even if others
        // exist.
        val trackIndex = (0 until extractor.trackCount)
            .firstOrNull { extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true }
            ?: throw VideoDecodeException("No video track", null)
        val format = extractor.getTrackFormat(trackIndex)
        val width = format.getInteger(MediaFormat.KEY_WIDTH)
        val height = format.getInteger(MediaFormat.KEY_HEIGHT)
        require(width in 1..MAX_SOURCE_DIMENSION && height in 1..MAX_SOURCE_DIMENSION)
        require(width.toLong() * height <= MAX_SOURCE_PIXELS)
        videoDurationUs = format.getLong(MediaFormat.KEY_DURATION)
        val frameTiming = FrameTiming(videoDurationUs, containerDurationUs).also { timing = it }
        val requestedFrameUs = frameTiming.toVideoUs(seekUs)
        rotationDegrees = if (format.containsKey(MediaFormat.KEY_ROTATION)) format.getInteger(MediaFormat.KEY_ROTATION) else 0
        if (rotationDegrees !in listOf(0, 90, 180, 270)) throw VideoDecodeException("Unsupported rotation", null)
        // Height picks a default standard, and applyColorFormat then replaces it if the format
        // declares one.
        colorStandard = if (height >= 720) MediaFormat.COLOR_STANDARD_BT709 else MediaFormat.COLOR_STANDARD_BT601_NTSC
        applyColorFormat(format)
        extractor.selectTrack(trackIndex)
        // Seeking to the previous sync frame lets the decoder build reference frames before
        // reaching the start time.
        extractor.seekTo(requestedFrameUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
        // The decoder is told not to rotate, so the stored rotationDegrees is applied to the
        // sample positions instead.
        format.setInteger(MediaFormat.KEY_ROTATION, 0)
        phase = "configure_decoder"
        val decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
        codec = decoder
        decoderName = decoder.name
        try {
            decoder.configure(format, null, null, 0)
        } catch (_: IllegalArgumentException) { throw VideoDecodeException("Decoder does not support flexible YUV", null) }
        decoder.start(); codecStarted = true; phase = "ready"
    }

    fun decodeNextFrame(deadlineMs: Long): RgbFrame? {
        val decoder = codec ?: error("Decoder closed")
        // Returns the next decoded frame, or null once the end-of-stream flag has come out of the
        // decoder.
        while (!outputEnded) {
            if (SystemClock.elapsedRealtime() >= deadlineMs) error("Video decoder timed out")
            phase = "feed_decoder"
            // Feeds at most eight samples per pass without blocking, then polls output, so input
            // and output work are interleaved.
            for (attempt in 0 until 8) {
                if (inputEnded) break
                val inputIndex = decoder.dequeueInputBuffer(0L)
                if (inputIndex < 0) break
                val input = decoder.getInputBuffer(inputIndex) ?: error("Missing input buffer")
                input.clear()
                val size = extractor.readSampleData(input, 0)
                if (size < 0) {
                    // An empty buffer flagged end-of-stream tells the decoder to drain its
                    // remaining frames.
                    decoder.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEnded = true
                } else {
                    decoder.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                    extractor.advance()
                }
            }
            phase = "dequeue_output"
            when (val outputIndex = decoder.dequeueOutputBuffer(bufferInfo, DECODE_POLL_US)) {
                MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> { phase = "output_format"; applyColorFormat(decoder.outputFormat) }
                in Int.MIN_VALUE until 0 -> continue
                else -> {
                    try {
                        // This is set before the empty-buffer check, so an empty final buffer
                        // still ends decoding.
                        outputEnded = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        // Config and empty buffers are skipped; the outer finally still releases
                        // them back to the decoder.
                        if (bufferInfo.size <= 0 || bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) continue
                        phase = "output_image"
                        val image = decoder.getOutputImage(outputIndex)
                            ?: throw VideoDecodeException("Decoder does not expose YUV images", null)
                        try {
                            phase = "sample_pixels"
                            val pixels = convertImageToRgb(image)
                            decodedFrames += 1
                            decodedTimeUs = bufferInfo.presentationTimeUs
                            return RgbFrame(decodedTimeUs, pixels)
                        } finally { image.close() }
                    } finally { decoder.releaseOutputBuffer(outputIndex, false) }
                }
            }
        }
        return null
    }

    /**
     * Returns a snapshot of progress counters and state in a fixed key order for diagnostics.
     */
    fun getDebugInfo(): LinkedHashMap<String, Any?> = linkedMapOf(
        "phase" to phase,
        "requestedMs" to requestedUs,
        "videoDurationUs" to videoDurationUs,
        "containerDurationMs" to (timing?.containerDurationMs ?: 0L),
        "sampledFrames" to sampledFrames,
        "decodedFrames" to decodedFrames,
        "decodedTimeUs" to decodedTimeUs,
        "elapsedMs" to (SystemClock.elapsedRealtime() - startTimeMs),
        "inputEnded" to inputEnded,
        "outputEnded" to outputEnded,
        "decoder" to decoderName,
        "points" to outputOffsets.size,
        "outputBytes" to outputBytes,
    )


    fun applyColorFormat(format: MediaFormat) {
        val transfer = if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
        } else {
            MediaFormat.COLOR_TRANSFER_SDR_VIDEO
        }
        // PQ and HLG content is refused because the conversion below only handles SDR-coded
        // values.
        if (transfer == MediaFormat.COLOR_TRANSFER_ST2084 || transfer == MediaFormat.COLOR_TRANSFER_HLG) {
            throw VideoDecodeException("HDR requires the compatibility decoder", null)
        }
        colorStandard = if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) format.getInteger(MediaFormat.KEY_COLOR_STANDARD) else colorStandard
        // A missing range key keeps the previously known range
        val defaultRange = if (fullRange) MediaFormat.COLOR_RANGE_FULL else MediaFormat.COLOR_RANGE_LIMITED
        fullRange = (if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) format.getInteger(MediaFormat.KEY_COLOR_RANGE) else defaultRange) == MediaFormat.COLOR_RANGE_FULL
    }

    override fun close() {
        // Clearing codec first means any later decodeNextFrame call fails with "Decoder closed"
        // and a repeated close skips the decoder.
        val decoder = codec; codec = null
        if (decoder != null) {
            // Each release step swallows its own exception so later steps still run.
            try { if (codecStarted) decoder.stop() } catch (_: Exception) {}
            try { decoder.release() } catch (_: Exception) {}
        }
        try { extractor.release() } catch (_: Exception) {}
        previousFrame = null; currentFrame = null
        codecStarted = false
    }

    fun getFrameBytes(requestedUs: Long): ByteArray {
        phase = "sample_bounds"
        this.requestedUs = requestedUs
        val frameTiming = timing ?: error("Video timing unavailable")
        // Decoding only moves forward; a request earlier than currentFrame ends the loop at once
        // and reuses the existing pair.
        val localUs = frameTiming.toVideoUs(requestedUs)
        sampledFrames += 1
        // The timeout covers the whole call, not each decoded frame.
        val deadlineMs = SystemClock.elapsedRealtime() + DECODE_TIMEOUT_MS
        try {
            do {
                val frame = currentFrame
                // Stops at the first frame at or after the target; the frame before it is kept in
                // previousFrame.
                if (frame != null && frame.timeUs >= localUs) break
                if (frame != null) previousFrame = frame
                currentFrame = decodeNextFrame(deadlineMs)
            } while (currentFrame != null)
        } catch (error: IllegalArgumentException) {
            // Only IllegalArgumentException is wrapped; timeouts from error() pass through as
            // IllegalStateException.
            throw VideoDecodeException("Sequential decoder rejected a frame", error)
        }
        fun delta(frame: RgbFrame?) = if (frame == null) Long.MAX_VALUE else abs(localUs - frame.timeUs)
        val chosen = when {
            previousFrame == null -> currentFrame?.rgb ?: error("Video has no decoded frames")
            currentFrame == null -> previousFrame!!.rgb
            // Ties go to the earlier frame; for a target of 1000 with frames at 967 and 1033, both
            // deltas are 33, so previousFrame is used.
            delta(previousFrame) <= delta(currentFrame) -> previousFrame!!.rgb
            else -> currentFrame!!.rgb
        }
        phase = "ready"
        return chosen
    }

    fun convertImageToRgb(image: Image): ByteArray {
        if (image.format != ImageFormat.YUV_420_888 || image.planes.size != 3) {
            throw VideoDecodeException("Unsupported decoder pixel layout", null)
        }
        val crop = image.cropRect
        if (crop.width() <= 0 || crop.height() <= 0) throw VideoDecodeException("Decoder returned an empty crop", null)
        // A fresh array per frame, so callers may keep each result.
        val output = ByteArray(outputBytes)
        val planes = image.planes
        val planeBuffers = planes.map { it.buffer }
        // Sample offsets are cached until the crop or plane layout changes
        val key = listOf(crop.left, crop.top, crop.width(), crop.height()) + planes.flatMap {
            listOf(it.rowStride, it.pixelStride, planeBuffers[planes.indexOf(it)].position(), planeBuffers[planes.indexOf(it)].limit())
        }
        if (key != cropKey) {
            yOffsets = IntArray(outputOffsets.size)
            uOffsets = IntArray(outputOffsets.size)
            vOffsets = IntArray(outputOffsets.size)
            for (index in outputOffsets.indices) {
                // Maps a point on the displayed frame back to the stored frame. At 90 degrees the
                // point (0, 0) becomes (0, 1), which is x = crop.left, y = crop.bottom - 1.
                val oriented = when (rotationDegrees) {
                    90 -> points[index * 2 + 1] to (1.0 - points[index * 2])
                    180 -> (1.0 - points[index * 2]) to (1.0 - points[index * 2 + 1])
                    270 -> (1.0 - points[index * 2 + 1]) to points[index * 2]
                    else -> points[index * 2] to points[index * 2 + 1]
                }
                // Scaling by width - 1 keeps x = 1.0 on the last column, not one past it.
                val x = crop.left + (oriented.first * (crop.width() - 1)).roundToInt()
                val y = crop.top + (oriented.second * (crop.height() - 1)).roundToInt()
                yOffsets[index] = planeBuffers[0].position() + y * planes[0].rowStride + x * planes[0].pixelStride
                // Chroma planes are sampled at half resolution in both axes, so source pixel (5,
                // 3) reads chroma sample (2, 1).
                uOffsets[index] = planeBuffers[1].position() + (y / 2) * planes[1].rowStride + (x / 2) * planes[1].pixelStride
                vOffsets[index] = planeBuffers[2].position() + (y / 2) * planes[2].rowStride + (x / 2) * planes[2].pixelStride
                // Every offset is checked against its buffer's position and limit before the cache
                // is accepted, so absolute reads below cannot go out of range.
                if (!(planeBuffers[0].position() <= yOffsets[index] && yOffsets[index] < planeBuffers[0].limit()) ||
                    !(planeBuffers[1].position() <= uOffsets[index] && uOffsets[index] < planeBuffers[1].limit()) ||
                    !(planeBuffers[2].position() <= vOffsets[index] && vOffsets[index] < planeBuffers[2].limit())
                ) throw VideoDecodeException("Invalid YUV stride", null)
            }
            cropKey = key
        }
        // YCbCr to RGB factors: Cr for red, Cb and Cr for green, Cb for blue
        val coefficients = when (colorStandard) {
            // These are the BT.709 and BT.2020 factors, and any other standard falls back to
            // BT.601.
            MediaFormat.COLOR_STANDARD_BT709 -> doubleArrayOf(1.5748, -0.187324, -0.468124, 1.8556)
            MediaFormat.COLOR_STANDARD_BT2020 -> doubleArrayOf(1.4746, -0.164553, -0.571353, 1.8814)
            else -> doubleArrayOf(1.402, -0.344136, -0.714136, 1.772)
        }
        for (pointIndex in outputOffsets.indices) {
            // Absolute get reads the byte without moving the buffer position, which keeps the
            // cache key stable across calls.
            val yValue = planeBuffers[0][yOffsets[pointIndex]].toInt() and 0xFF
            val uValue = (planeBuffers[1][uOffsets[pointIndex]].toInt() and 0xFF) - 128
            val vValue = (planeBuffers[2][vOffsets[pointIndex]].toInt() and 0xFF) - 128
            // Limited range stretches luma 16..235 and chroma ±112 to the full scale; Y 235 with U
            // and V at 128 gives y 255 and zero chroma, so the output is white.
            val y = if (fullRange) yValue.toDouble() else (yValue - 16) * 255.0 / 219.0
            val cb = if (fullRange) uValue.toDouble() else uValue * 255.0 / 224.0
            val cr = if (fullRange) vValue.toDouble() else vValue * 255.0 / 224.0
            val offset = outputOffsets[pointIndex]
            // Results are rounded and clamped, because valid YUV can still map outside 0..255.
            output[offset] = (coefficients[0] * cr + y).roundToInt().coerceIn(0, 255).toByte()
            output[offset + 1] = (coefficients[2] * cr + (coefficients[1] * cb + y)).roundToInt().coerceIn(0, 255).toByte()
            output[offset + 2] = (coefficients[3] * cb + y).roundToInt().coerceIn(0, 255).toByte()
        }
        return output
    }

    private companion object {
        /**
         * The limit is 128 MiB.
         */
        const val MAX_VIDEO_BYTES = 134_217_728L
        const val MAX_POINTS = 32_768
        /**
         * This allows 16384 RGB triples, which matches MAX_POINTS coordinates read as 16384 pairs.
         */
        const val MAX_FRAME_BYTES = 49_152
        const val MAX_SOURCE_DIMENSION = 8_192
        /**
         * This equals a 4096 by 4096 frame, so a source at the maximum dimension on both sides is
         * refused.
         */
        const val MAX_SOURCE_PIXELS = 16_777_216L
        /**
         * Each output poll waits up to 5 ms.
         */
        const val DECODE_POLL_US = 5_000L
        /**
         * Each getFrameBytes call may spend up to 10 seconds decoding.
         */
        const val DECODE_TIMEOUT_MS = 10_000L
    }
}
