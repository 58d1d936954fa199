/*
 * Carries an RGBA byte buffer together with its dimensions and timestamp.
 */
package app.preview

data class PreparedFrame(
	val width:Int,
	val height:Int,
	val rgba:ByteArray,
	val timeUs:Long,
)
