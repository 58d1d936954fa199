// Stand-in for Flutter's StandardMethodCodec: calls pass between the sides as objects here, so
// the codec only names the encoding a channel asks for.
package io.flutter.plugin.common

class StandardMethodCodec private constructor(){
	companion object{
		@JvmField
		val INSTANCE = StandardMethodCodec()
	}
}
