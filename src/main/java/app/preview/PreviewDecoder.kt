/*
 * Decodes video frames from a local file with MediaExtractor and a MediaCodec decoder that outputs
 * YUV 420 images, and turns them into scaled, rotated RGBA byte arrays. The constructor checks the
 * file and video track, then starts the codec. getFrameAt either seeks or decodes forward until
 * the previous and current frames bracket the target time, then picks the nearer of the two.
 * decodeFrame feeds samples and hands out output images, and each image holds a codec buffer until
 * releaseFrame returns it. computeLayout precomputes per-pixel plane indices for a given size and
 * rotation, toRgba applies them to copied plane bytes, and small frames stay in a byte-bounded
 * cache for exact lookups.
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
import java.util.concurrent.CancellationException
import kotlin.math.abs
import kotlin.math.roundToInt

class PreviewDecoder(file: File, private val durationMs: Long) : Closeable {
    private val extractor = MediaExtractor()
    private val bufferInfo = MediaCodec.BufferInfo()
    /**
     * Access-ordered map, so its first key is always the least recently used layout; it is trimmed
     * to four entries in computeLayout.
     */
    private val layoutCache = LinkedHashMap<List<Int>, PixelPlan>(4, 0.75f, true)

    // Small frames keyed by presentation time, with their total byte size.
    private val frameCache = object : LinkedHashMap<Long, RgbaFrame>(7, 0.75f, true) {
        // Running sum of the rgba sizes of all cached frames; every put and remove on frameCache
        // must adjust it, or the 32 MiB budget check drifts.
        var bytes = 0
    }
    /**
     * Reusable copies of the Y, U and V plane bytes of currentImage; they only grow, and close
     * resets them to empty arrays.
     */
    private val planeBuffers = Array(3) { ByteArray(0) }

    private var decoder: MediaCodec? = null
    private var started = false
    private var decoding = false
    private var inputEnded = false
    private var outputEnded = false
    private var closed = false

    private var durationUs = -1L
    private var rotation = 0
    private var colorStandard = MediaFormat.COLOR_STANDARD_BT709
    private var fullRange = false
    /**
     * Image whose planes are currently copied into planeBuffers; toRgba skips the copy while it is
     * given this same image.
     */
    private var currentImage: Image? = null
    private var prevFrame: ImageFrame? = null
    private var currFrame: ImageFrame? = null
    /**
     * -1 means no frame has been requested yet, which the seek decision in getFrameAt treats as a
     * special case.
     */
    private var lastRequestUs = -1L
    /**
     * -1 means nothing has been cached since the last seek, so the next decoded frame is always
     * eligible for the cache.
     */
    private var lastCachedUs = -1L
    private var seekCount = 0
    private var decodedCount = 0
    private var codecName = ""

    init {
        // Any failure below closes whatever was already opened and rethrows; close copes with a
        // null decoder and checks started before stopping.
        try {
            require(file.isFile)
            // The file must be non-empty and at most 128 MiB (128 shl 20 bytes).
            require(file.length() in 1..(128L shl 20))
            require(durationMs in 1..3_600_000)
            extractor.setDataSource(file.canonicalPath)
            val videoTrack = (0..<extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)
                    ?.startsWith("video/") == true
            } ?: error("Preview video track unavailable")
            val sourceFormat = extractor.getTrackFormat(videoTrack)
            val width = sourceFormat.getInteger(MediaFormat.KEY_WIDTH)
            val height = sourceFormat.getInteger(MediaFormat.KEY_HEIGHT)
            // Caps each side below 8193 and the pixel count at 16,777,216, which is 4096 by 4096.
            require(width in 1..<8193 && height in 1..<8193 && width.toLong() * height <= 16_777_216)
            durationUs = sourceFormat.getLong(MediaFormat.KEY_DURATION)
            require(durationUs in 1..3_600_000_000)
            rotation = if (sourceFormat.containsKey(MediaFormat.KEY_ROTATION)) {
                sourceFormat.getInteger(MediaFormat.KEY_ROTATION)
            } else 0
            require(rotation in listOf(0, 90, 180, 270))
            // Default matrix chosen by height when the stream does not declare one, e.g. 1280x720
            // gives BT.709 and 640x480 gives BT.601; applyColorFormat overrides it if the format
            // carries a standard.
            colorStandard = if (height >= 720) {
                MediaFormat.COLOR_STANDARD_BT709
            } else {
                MediaFormat.COLOR_STANDARD_BT601_NTSC
            }
            applyColorFormat(sourceFormat)
            extractor.selectTrack(videoTrack)
            // The codec is asked for flexible YUV 420 with no rotation, so images come out
            // unrotated and computeLayout applies the rotation itself.
            val configuredFormat = sourceFormat.apply {
                setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible,
                )
                setInteger(MediaFormat.KEY_ROTATION, 0)
            }
            val codec = MediaCodec.createDecoderByType(
                sourceFormat.getString(MediaFormat.KEY_MIME)!!,
            )
            decoder = codec
            codecName = codec.name
            // No output surface is given, which lets decodeFrame read frames through
            // getOutputImage.
            codec.configure(configuredFormat, null, null, 0)
            codec.start()
            started = true
        } catch (e: Exception) {
            close()
            throw e
        }
    }

    /**
     * Decodes the next frame from the current extractor position within five seconds, scales it to
     * at most 640 pixels on its longer side, and always gives the codec buffer back; returns null
     * if the stream ends without an image.
     */
    fun getThumbnail(cancel: CancelCheck): PreparedFrame? {
        check(!closed)
        val frame =
            decodeFrame(SystemClock.elapsedRealtime() + 5000, cancel) ?: return null
        val image = frame.image
        return try {
            val layout = computeLayout(image, 640)
            PreparedFrame(
                layout.width,
                layout.height,
                toRgba(image, layout),
                frame.timeUs,
            )
        } finally {
            releaseFrame(frame)
        }
    }

    fun getFrameAt(maxSize: Int, timeMs: Long, exact: Boolean): PreviewFrame {
        check(!closed)
        // timeMs must lie before durationMs, and maxSize must be between 16 and 1280.
        require(timeMs in 0 until durationMs && maxSize in 16..<1281)
        // Clamped so a target at the very end still maps to a time inside the track.
        val targetUs = (timeMs * 1000L).coerceAtMost(durationUs - 1)
        if (exact) {
            require(targetUs >= 0)
            // Exact requests are first served from the small-frame cache: the nearest cached time
            // within 60 ms wins, and ties go to the earlier time, so cached keys 940,000 and
            // 1,060,000 for a target of 1,000,000 return the frame at 940,000.
            val cachedKey = frameCache.keys
                .filter { abs(it - targetUs) <= 60_000L }
                .minWithOrNull(compareBy<Long> { abs(it - targetUs) }.thenBy { it })
            frameCache[cachedKey]?.let {
                return PreviewFrame(
                    it.width,
                    it.height,
                    it.rgba,
                    it.timeUs / 1000L,
                    0,
                    true,
                )
            }
        }
        // Seeks on the first request only if the target is not at zero, never when the two held
        // frames already bracket the target, always when going backwards, and when jumping more
        // than 0.5 s ahead; e.g. last request 1,000,000 µs and target 1,600,000 µs gives a seek.
        val needSeek = when {
            lastRequestUs < 0L -> targetUs > 0L
            prevFrame != null && currFrame != null &&
                prevFrame!!.timeUs <= targetUs && targetUs <= currFrame!!.timeUs -> false
            targetUs < (currFrame?.timeUs ?: lastRequestUs) -> true
            targetUs - lastRequestUs > 500_000L -> true
            else -> false
        }
        if (needSeek) seekToUs(targetUs)
        val deadline = SystemClock.elapsedRealtime() + 5000
        // Keeps at most two frames: the older one is released before each decode, so after the
        // loop prevFrame and currFrame straddle targetUs unless the stream ended first.
        while (currFrame == null || currFrame!!.timeUs < targetUs) {
            releaseFrame(prevFrame)
            prevFrame = null
            val image = decodeFrame(deadline) { false } ?: break
            prevFrame = currFrame
            currFrame = image
            val imageUs = image.timeUs
            // Caches at most one frame per 80 ms of video; with the last cached frame at 1,000,000
            // µs, a frame at 1,033,333 is skipped and one at 1,100,000 is cached.
            if (imageUs < 0 || (lastCachedUs >= 0 && imageUs - lastCachedUs < 80_000L)) continue
            lastCachedUs = imageUs
            if (frameCache.containsKey(imageUs)) continue
            val prepared = computeLayout(image.image, 128)
            val rgba = RgbaFrame(imageUs, prepared.width, prepared.height, toRgba(image.image, prepared))
            require(rgba.timeUs >= 0 && rgba.width in 1..<129 && rgba.height in 1..<129)
            require(rgba.rgba.size == rgba.width * rgba.height * 4)
            frameCache.remove(imageUs)?.let { frameCache.bytes -= it.rgba.size }
            if (rgba.rgba.size > 32 shl 20) continue
            // Evicts least recently used cached frames until the count is below 1024 and the new
            // frame fits within 32 MiB; a 128x72 frame takes 36,864 bytes.
            while (frameCache.isNotEmpty() && (
                    frameCache.size >= 1024 ||
                        frameCache.bytes > (32 shl 20) - rgba.rgba.size
                    )
            ) {
                frameCache.iterator().apply {
                    frameCache.bytes -= next().value.rgba.size
                    remove()
                }
            }
            frameCache[imageUs] = rgba
            frameCache.bytes += rgba.rgba.size
        }
        val bestFrame = listOfNotNull(prevFrame, currFrame)
            .minWithOrNull(compareBy { abs(it.timeUs - targetUs) })
            ?: error("Preview has no decoded image")
        // Remembered so the next call can tell backward and long forward jumps apart.
        lastRequestUs = targetUs
        // The elapsed time returned covers only layout and RGBA conversion, not decoding.
        val start = SystemClock.elapsedRealtime()
        val layout = computeLayout(bestFrame.image, maxSize)
        val rgba = toRgba(bestFrame.image, layout)
        return PreviewFrame(
            layout.width,
            layout.height,
            rgba,
            bestFrame.timeUs / 1000L,
            SystemClock.elapsedRealtime() - start,
            false,
        )
    }

    fun seekToMs(timeMs: Long) {
        // Allowed only before any input has been queued, since decoding is never reset to false; a
        // time of 0 leaves the position unchanged.
        check(!decoding && !closed)
        require(timeMs >= 0)
        if (timeMs > 0) seekToUs((timeMs * 1000L).coerceAtMost(durationUs - 1))
    }

    /**
     * Returns the next image with data together with its codec buffer index, which the caller must
     * hand to releaseFrame; returns null once end of stream has been reached. Throws on cancel,
     * thread interrupt, or when the deadline in elapsedRealtime milliseconds passes.
     */
    fun decodeFrame(deadlineMs: Long, cancel: () -> Boolean): ImageFrame? {
        val codec = decoder ?: error("Preview decoder closed")
        while (!outputEnded) {
            if (cancel() || Thread.currentThread().isInterrupted) {
                throw CancellationException()
            }
            if (SystemClock.elapsedRealtime() >= deadlineMs) error("Preview decode timed out")
            var queuedInputs = 0
            // Queues up to four samples per pass without blocking, then waits at most 5 ms for
            // output, so the cancel and deadline checks run often.
            while (!inputEnded && queuedInputs < 4) {
                val inputIndex = codec.dequeueInputBuffer(0)
                if (inputIndex < 0) break
                val inputBuffer = codec.getInputBuffer(inputIndex) ?: error("Preview input unavailable")
                inputBuffer.clear()
                val size = extractor.readSampleData(inputBuffer, 0)
                if (size < 0) {
                    // Once the extractor runs out, an empty end-of-stream buffer is queued so the
                    // codec flushes its remaining frames.
                    codec.queueInputBuffer(inputIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    inputEnded = true
                } else {
                    codec.queueInputBuffer(inputIndex, 0, size, extractor.sampleTime, 0)
                    extractor.advance()
                }
                queuedInputs += 1
                decoding = true
            }
            val outputIndex = codec.dequeueOutputBuffer(bufferInfo, 5_000)
            when {
                outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ->
                    applyColorFormat(codec.outputFormat)
                outputIndex >= 0 -> {
                    // An end-of-stream buffer that still carries data is returned as an image; the
                    // following call then returns null.
                    outputEnded = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                    if (bufferInfo.size > 0 && bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0) {
                        var ownedImage: Image? = null
                        try {
                            val image = codec.getOutputImage(outputIndex) ?: error("Preview YUV image unavailable")
                            ownedImage = image
                            require(image.format == ImageFormat.YUV_420_888 && image.planes.size == 3)
                            decodedCount += 1
                            return ImageFrame(outputIndex, image, bufferInfo.presentationTimeUs)
                        } catch (e: Exception) {
                            ownedImage?.close()
                            codec.releaseOutputBuffer(outputIndex, false)
                            throw e
                        }
                    }
                    // Empty and codec-config buffers carry no picture and are returned right away.
                    codec.releaseOutputBuffer(outputIndex, false)
                }
            }
        }
        return null
    }

    fun getDecodedCount() = decodedCount

    override fun close() {
        if (closed) return
        // Frames are released before the decoder is stopped because releaseFrame returns their
        // buffers through the decoder.
        closed = true
        // Best-effort cleanup: failures while releasing are ignored.
        try {
            releaseFrame(prevFrame)
        } catch (e: Exception) {
        }
        try {
            releaseFrame(currFrame)
        } catch (e: Exception) {
        }
        prevFrame = null
        currFrame = null
        val activeDecoder = decoder
        decoder = null
        if (activeDecoder != null) {
            try {
                if (started) activeDecoder.stop()
            } catch (e: Exception) {
            }
            try {
                activeDecoder.release()
            } catch (e: Exception) {
            }
        }
        try {
            extractor.release()
        } catch (e: Exception) {
        }
        layoutCache.clear()
        frameCache.clear()
        frameCache.bytes = 0
        currentImage = null
        planeBuffers.indices.forEach { index -> planeBuffers[index] = ByteArray(0) }
    }

    fun getCodecName() = codecName

    fun getSeekCount() = seekCount

    /**
     * Held frames are released before the flush because the codec gives their buffers back on
     * flush.
     */
    private fun seekToUs(timeUs: Long) {
        releaseFrame(prevFrame)
        prevFrame = null
        releaseFrame(currFrame)
        currFrame = null
        if (decoding) decoder!!.flush()
        // Goes to the sync frame at or before timeUs, so decoding forward from there reaches the
        // target; the end flags and cache spacing are reset for the new position.
        extractor.seekTo(timeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC)
        inputEnded = false
        outputEnded = false
        lastCachedUs = -1L
        seekCount += 1
    }

    private fun releaseFrame(frame: ImageFrame?) {
        if (frame == null) return
        // Clears the plane-copy marker so a later image is never treated as already copied.
        if (currentImage === frame.image) currentImage = null
        try {
            frame.image.close()
        } finally {
            decoder?.releaseOutputBuffer(frame.index, false)
        }
    }

    private fun applyColorFormat(format: MediaFormat) {
        // Streams with PQ or HLG transfer are rejected with IllegalArgumentException, since toRgba
        // only handles standard-range coefficients.
        if (format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            val transfer = format.getInteger(MediaFormat.KEY_COLOR_TRANSFER)
            require(
                transfer != MediaFormat.COLOR_TRANSFER_ST2084 &&
                    transfer != MediaFormat.COLOR_TRANSFER_HLG,
            )
        }
        // When a key is missing, the previous standard and range stay in effect.
        colorStandard =
            if (format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
                format.getInteger(MediaFormat.KEY_COLOR_STANDARD)
            } else {
                colorStandard
            }
        val defaultRange = if (fullRange) {
            MediaFormat.COLOR_RANGE_FULL
        } else {
            MediaFormat.COLOR_RANGE_LIMITED
        }
        val range = if (format.containsKey(MediaFormat.KEY_COLOR_RANGE)) {
            format.getInteger(MediaFormat.KEY_COLOR_RANGE)
        } else {
            defaultRange
        }
        fullRange = range == MediaFormat.COLOR_RANGE_FULL
    }

    private fun computeLayout(image: Image, maxSize: Int): PixelPlan {
        val crop = image.cropRect
        require(crop.width() > 0 && crop.height() > 0)
        val rotatedWidth = if (rotation % 180 == 0) crop.width() else crop.height()
        val rotatedHeight = if (rotation % 180 == 0) crop.height() else crop.width()
        // Scales down to fit maxSize and never up; a 1920x1080 crop with rotation 90 becomes
        // 1080x1920, and at maxSize 640 the scale is 1/3, giving 360x640.
        val scale = minOf(1.0, maxSize.toDouble() / maxOf(rotatedWidth, rotatedHeight))
        val width = maxOf(1, (rotatedWidth * scale).roundToInt())
        val height = maxOf(1, (rotatedHeight * scale).roundToInt())
        val imagePlanes = image.planes
        val planes = Array(imagePlanes.size) { index -> imagePlanes[index].buffer }
        // The key holds crop, output size, rotation and each plane's strides and buffer bounds, so
        // a layout is reused only for images with identical geometry.
        val cacheKey = listOf(
            crop.left,
            crop.top,
            crop.width(),
            crop.height(),
            width,
            height,
            rotation,
        ) + planes.indices.flatMap { index ->
            listOf(
                imagePlanes[index].rowStride,
                imagePlanes[index].pixelStride,
                planes[index].position(),
                planes[index].limit(),
            )
        }
        layoutCache[cacheKey]?.let { return it }
        val total = width * height
        val layout = PixelPlan(
            width,
            height,
            IntArray(total),
            IntArray(total),
            IntArray(total),
        )
        for (y in 0 until height) {
            // Samples each output pixel at its centre and picks the nearest source pixel.
            val ny = (y + 0.5) / height
            for (x in 0 until width) {
                val nx = (x + 0.5) / width
                // Maps output coordinates back into the unrotated source; with rotation 90 the
                // top-left output pixel reads near the bottom-left of the source crop.
                val rotatedX = when (rotation) {
                    90 -> ny
                    180 -> 1 - nx
                    270 -> 1 - ny
                    else -> nx
                }
                val rotatedY = when (rotation) {
                    90 -> 1 - nx
                    180 -> 1 - ny
                    270 -> nx
                    else -> ny
                }
                val sourceX = crop.left + (rotatedX * (crop.width() - 1)).roundToInt()
                val sourceY = crop.top + (rotatedY * (crop.height() - 1)).roundToInt()
                val index = y * width + x
                layout.yPlane[index] =
                    planes[0].position() +
                    sourceY * imagePlanes[0].rowStride +
                    sourceX * imagePlanes[0].pixelStride
                // Chroma indices use half coordinates because the U and V planes of YUV 420 have
                // half the resolution in both directions.
                layout.uPlane[index] =
                    planes[1].position() +
                    (sourceY / 2) * imagePlanes[1].rowStride +
                    (sourceX / 2) * imagePlanes[1].pixelStride
                layout.vPlane[index] =
                    planes[2].position() +
                    (sourceY / 2) * imagePlanes[2].rowStride +
                    (sourceX / 2) * imagePlanes[2].pixelStride
                val indices = listOf(layout.yPlane[index], layout.uPlane[index], layout.vPlane[index])
                // Indices are absolute buffer positions; toRgba copies each plane from position 0,
                // so every index in range is readable.
                require(indices.indices.all { plane -> indices[plane] in planes[plane].position() until planes[plane].limit() })
            }
        }
        layoutCache[cacheKey] = layout
        // Drops least recently used layouts so at most four stay cached.
        while (layoutCache.size > 4) {
            layoutCache.remove(layoutCache.keys.first())
        }
        return layout
    }

    private fun toRgba(image: Image, layout: PixelPlan): ByteArray {
        if (currentImage !== image) {
            // Duplicates are used so changing position here does not disturb the image's own
            // buffers.
            val buffers = image.planes.map { it.buffer.duplicate() }
            require(buffers.sumOf { it.limit().toLong() } <= 64L shl 20) {
                "Preview plane buffers exceed budget"
            }
            buffers.indices.forEach { index ->
                val buffer = buffers[index]
                val size = buffer.limit()
                if (planeBuffers[index].size < size) planeBuffers[index] = ByteArray(size)
                buffer.position(0)
                // Copies each plane from position 0 to its limit, so the absolute indices from
                // computeLayout address planeBuffers directly.
                buffer.get(planeBuffers[index], 0, size)
            }
            currentImage = image
        }
        val rgba = ByteArray(layout.width * layout.height * 4)
        val rv: Double
        val gu: Double
        val gv: Double
        val bu: Double
        // Picks the YCbCr to RGB coefficients for BT.709, BT.2020, or BT.601 for any other
        // standard.
        when (colorStandard) {
            MediaFormat.COLOR_STANDARD_BT709 -> {
                rv = 1.5748
                gu = -0.187324
                gv = -0.468124
                bu = 1.8556
            }
            MediaFormat.COLOR_STANDARD_BT2020 -> {
                rv = 1.4746
                gu = -0.164553
                gv = -0.571353
                bu = 1.8814
            }
            else -> {
                rv = 1.402
                gu = -0.344136
                gv = -0.714136
                bu = 1.772
            }
        }
        repeat(layout.yPlane.size) { i ->
            var yv = (planeBuffers[0][layout.yPlane[i]].toInt() and 255).toDouble()
            var cb = (planeBuffers[1][layout.uPlane[i]].toInt() and 255) - 128.0
            var cr = (planeBuffers[2][layout.vPlane[i]].toInt() and 255) - 128.0
            // Limited range stretches Y from 16..235 and chroma from ±112 to full scale; Y = 235
            // gives (235 - 16) * 255 / 219 = 255 and Y = 16 gives 0.
            if (!fullRange) {
                yv = (yv - 16) * 255 / 219.0
                cb = cb * 255 / 224.0
                cr = cr * 255 / 224.0
            }
            // Output is row-major with four bytes per pixel and alpha always opaque.
            val base = i * 4
            rgba[base] = (yv + rv * cr).roundToInt().coerceIn(0, 255).toByte()
            rgba[base + 1] = (yv + gu * cb + gv * cr).roundToInt().coerceIn(0, 255).toByte()
            rgba[base + 2] = (yv + bu * cb).roundToInt().coerceIn(0, 255).toByte()
            rgba[base + 3] = 255.toByte()
        }
        return rgba
    }
}
