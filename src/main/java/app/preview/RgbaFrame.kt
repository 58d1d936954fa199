/*
 * Holds an RGBA buffer with its size and time; toString prints every byte.
 */
package app.preview

data class RgbaFrame(
	val timeUs:Long,
	val width:Int,
	val height:Int,
	val rgba:ByteArray,
){
	override fun toString():String =
		"Frame(timeUs=$timeUs, width=$width, height=$height, rgba=${rgba.contentToString()})"
}
