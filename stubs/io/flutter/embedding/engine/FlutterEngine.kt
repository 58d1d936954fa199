// Stand-in for Flutter's engine: it runs no Dart code and only carries the messenger.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine{
	val dartExecutor = DartExecutor()
}
