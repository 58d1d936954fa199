package app.preview

/**
 * One frame of a preview cache file: its byte length, its time and where its bytes start.
 */
data class FrameEntry(
	val length:Int,
	val timeUs:Long,
	val offset:Long,
)
