/*
 * Tears down preview state when the Flutter engine is destroyed: the preparation is closed, a
 * release task is queued, and then the executor is shut down.
 */
package app.preview

import io.flutter.embedding.engine.FlutterEngine
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import kotlin.jvm.internal.Ref

class PreviewDisposer(
	val preview:PreviewPreparation,
	val executor: ExecutorService,
	val sequenceFrames:LinkedHashMap<*, *>,
	val openSequences:LinkedHashSet<*>,
	val frameRef: Ref.ObjectRef<Any?>,
	val streamRef: Ref.ObjectRef<Any?>,
	val videoSourceRef: Ref.ObjectRef<Any?>,
	val cacheRef: Ref.ObjectRef<Any?>,
):FlutterEngine.EngineLifecycleListener{
	override fun onPreEngineRestart(){}
	override fun onEngineWillDestroy(){
		preview.close()
		executor.execute(
			BackgroundTask(
				sequenceFrames,
				openSequences,
				frameRef,
				streamRef,
				videoSourceRef,
				cacheRef,
			)
		)
		// shutdown still runs tasks already submitted, so the release queued just above is not
		// lost; later submissions are rejected.
		executor.shutdown()
	}
}
