// Stand-in for Flutter's engine: it runs no Dart code and only carries the messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine{
	val dartExecutor = DartExecutor()

	// Told before a hot restart and before the engine is destroyed.
	interface EngineLifecycleListener{
		fun onPreEngineRestart()
		fun onEngineWillDestroy()
	}
}
