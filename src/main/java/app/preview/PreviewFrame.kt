package app.preview

/**
 * One answered preview frame: RGBA bytes with their size, the frame time, the conversion time and
 * whether it came from a cache.
 */
data class PreviewFrame(
	val width:Int,
	val height:Int,
	val rgba:ByteArray,
	val timeMs:Long,
	val convertMs:Long,
	val cached:Boolean,
)
