// Stand-in for Flutter's engine messenger (the engine is not served here): it keeps the handler
// set on each channel name and delivers a call to it, as the Dart side would.
package io.flutter.plugin.common

interface BinaryMessenger {
	fun setMessageHandler(channel:String, handler:MethodChannel.MethodCallHandler?)

	/**
	 * Delivers the call to the handler set on the channel; a channel without one answers
	 * notImplemented, as a missing plugin does.
	 */
	fun send(channel:String, call:MethodCall, result:MethodChannel.Result)
}
