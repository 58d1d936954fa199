/*
 * Runnable that answers a Flutter result with a one-entry map holding durationMs.
 */
package app.preview

import io.flutter.plugin.common.MethodChannel
import java.util.Collections

class DurationReporter(
	val callback:MethodChannel.Result,
	val durationMs:Long,
):Runnable{
	override fun run(){
		callback.success(
			Collections.singletonMap(
				"durationMs",
				durationMs
			)
		)
	}
}
