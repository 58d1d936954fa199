package app.preview

/**
 * Maps times on the container's timeline onto the video track's: a track without a positive
 * duration takes the container's, and every time is kept within the track.
 */
class FrameTiming(
	val videoDurationUs:Long,
	val containerDurationUs:Long,
){
	val trackDurationUs = if(videoDurationUs > 0L)videoDurationUs else containerDurationUs
	val containerDurationMs = containerDurationUs / 1000L

	/**
	 * E.g. with a 2 s track, -5 gives 0 and 3,000,000 gives 1,999,999, the track's last microsecond.
	 */
	fun toVideoUs(us:Long):Long = us.coerceIn(0L, (trackDurationUs - 1L).coerceAtLeast(0L))
}
