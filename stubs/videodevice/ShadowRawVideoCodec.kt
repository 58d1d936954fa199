// Stand-in for the phone's video decoder (MediaCodec): passes each raw YUV 4:2:0 sample on
// unchanged and hands it out as a YUV_420_888 Image.
package videodevice

import android.graphics.ImageFormat
import android.media.Image
import android.media.MediaCodec
import android.media.MediaFormat
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.util.ReflectionHelpers

/** Robolectric's codec copies input to output unchanged; this sizes its buffers and adds images. */
@Implements(MediaCodec::class)
class ShadowRawVideoCodec : ShadowMediaCodec() {
	private var width = 0
	private var height = 0

	@Implementation
	override fun native_start() {
		val format = inputFormat
		if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
			width = format.getInteger(MediaFormat.KEY_WIDTH)
			height = format.getInteger(MediaFormat.KEY_HEIGHT)
			val size = maxOf(yuv420Size(width, height), format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 0))
			for (name in listOf("inputBuffers", "outputBuffers")) {
				val buffers = ReflectionHelpers.getField<Array<ByteBuffer>>(this, name)
				for (i in buffers.indices) {
					if (buffers[i].capacity() < size) buffers[i] = ByteBuffer.allocateDirect(size)
				}
			}
		}
		super.native_start()
	}

	/**
	 * Gives a fixed name, where MediaCodec reports the codec it created.
	 */
	@Implementation
	fun getCanonicalName() = "videodevice.raw.decoder"

	@Implementation
	fun getImage(input: Boolean, index: Int): Image? {
		// Input images are never given, where MediaCodec's getInputImage can return one for a
		// flexible-YUV codec.
		if (input || width == 0) return null
		val info = ReflectionHelpers.getField<Array<MediaCodec.BufferInfo>>(this, "outputBufferInfos")[index]
		val buffer = getBuffer(false, index) ?: return null
		if (info.size < yuv420Size(width, height)) return null
		return RawImage(buffer, info.offset, width, height, info.presentationTimeUs * 1000)
	}

	private class RawImage(
		data: ByteBuffer,
		offset: Int,
		private val w: Int,
		private val h: Int,
		private val timeNs: Long,
	) : Image() {
		private val planes: Array<Plane>

		init {
			val cw = (w + 1) / 2
			val chroma = cw * ((h + 1) / 2)
			planes = arrayOf(
				RawPlane(data, offset, w * h, w),
				RawPlane(data, offset + w * h, chroma, cw),
				RawPlane(data, offset + w * h + chroma, chroma, cw),
			)
			mIsImageValid = true
		}

		override fun getFormat(): Int {
			throwISEIfImageIsInvalid()
			return ImageFormat.YUV_420_888
		}

		override fun getWidth() = w

		override fun getHeight() = h

		override fun getTimestamp() = timeNs

		override fun getTransform() = 0

		override fun getScalingMode() = 0

		override fun getPlanes(): Array<Plane> {
			throwISEIfImageIsInvalid()
			return planes.clone()
		}

		override fun close() {
			mIsImageValid = false
		}
	}

	private class RawPlane(data: ByteBuffer, start: Int, size: Int, private val stride: Int) : Image.Plane() {
		private val bytes = data.duplicate().apply {
			limit(start + size)
			position(start)
		}.slice().asReadOnlyBuffer()

		override fun getRowStride() = stride

		/**
		 * Chroma is always planar here; a real decoder's YUV_420_888 image may interleave U and V
		 * with pixel stride 2.
		 */
		override fun getPixelStride() = 1

		override fun getBuffer(): ByteBuffer = bytes
	}
}
