// Stand-in for Flutter's MethodCall: a method name and its arguments, already decoded.
package io.flutter.plugin.common

class MethodCall(
	val method:String,
	val arguments:Any?,
){
	/**
	 * Reads one entry of a map of arguments; null when there are no arguments or no such key.
	 */
	@Suppress("UNCHECKED_CAST")
	fun <T> argument(key:String):T? = (arguments as Map<*, *>?)?.get(key) as T?
}
