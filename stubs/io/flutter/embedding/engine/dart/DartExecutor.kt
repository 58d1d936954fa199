// Stand-in for Flutter's DartExecutor: the engine's messenger, holding a handler per channel name.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor:BinaryMessenger{
	private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

	val binaryMessenger:BinaryMessenger
		get() = this

	override fun setMessageHandler(channel:String, handler:MethodChannel.MethodCallHandler?){
		if(handler == null)handlers.remove(channel) else handlers[channel] = handler
	}

	override fun send(channel:String, call:MethodCall, result:MethodChannel.Result){
		// Calls this side's handler directly, unlike Flutter, which passes messages on to Dart.
		handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
	}
}
