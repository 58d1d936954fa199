/*
 * Groups a width and height with three integer plane arrays for Y, U and V.
 */
package app.preview

data class PixelPlan(
	val width:Int,
	val height:Int,
	val yPlane:IntArray,
	val uPlane:IntArray,
	val vPlane:IntArray,
)
