// Stand-in for Flutter's MethodChannel: binds a handler to a channel name on the messenger.
package io.flutter.plugin.common

class MethodChannel(
	val messenger:BinaryMessenger,
	val name:String,
	val codec:StandardMethodCodec = StandardMethodCodec.INSTANCE,
){
	fun setMethodCallHandler(handler:MethodCallHandler?) = messenger.setMessageHandler(name, handler)

	interface MethodCallHandler{
		fun onMethodCall(call:MethodCall, result:Result)
	}

	interface Result{
		fun success(result:Any?)
		fun error(errorCode:String, errorMessage:String?, errorDetails:Any?)
		fun notImplemented()
	}
}
