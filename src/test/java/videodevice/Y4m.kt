package videodevice

import java.io.File
import kotlin.math.roundToInt

/** Writes a Y4M file of solid frames, one 0xRRGGBB colour each (BT.601 limited range), at fpsNum/fpsDen frames a second. */
fun writeY4m(file: File, width: Int, height: Int, colors: List<Int>, fpsNum: Int = 30, fpsDen: Int = 1): File {
	val luma = width * height
	val chroma = ((width + 1) / 2) * ((height + 1) / 2)
	file.outputStream().buffered().use { out ->
		out.write("YUV4MPEG2 W$width H$height F$fpsNum:$fpsDen Ip A1:1 C420jpeg\n".toByteArray())
		for (color in colors) {
			val r = color shr 16 and 255
			val g = color shr 8 and 255
			val b = color and 255
			val y = (16 + 0.257 * r + 0.504 * g + 0.098 * b).roundToInt()
			val u = (128 - 0.148 * r - 0.291 * g + 0.439 * b).roundToInt()
			val v = (128 + 0.439 * r - 0.368 * g - 0.071 * b).roundToInt()
			out.write("FRAME\n".toByteArray())
			out.write(ByteArray(luma) { y.toByte() })
			out.write(ByteArray(chroma) { u.toByte() })
			out.write(ByteArray(chroma) { v.toByte() })
		}
	}
	return file
}
