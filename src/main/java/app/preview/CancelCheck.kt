/*
 * Adapts PreviewPreparation.cancelled for one job into a no-argument Boolean function.
 */
package app.preview

class CancelCheck(
	val preparation:PreviewPreparation,
	val job:PreviewJob,
)
	:()->Boolean{
	override fun invoke():Boolean=PreviewPreparation.cancelled(preparation, job)
}
