package tasks

import io.flutter.plugin.common.MethodChannel

// kind 5 answers a failed update install with the exception's message
class ResultTask(
	val kind:Int,
	val callback:MethodChannel.Result,
	val exception:Exception,
):Runnable{
	override fun run(){
		when(kind){
			5 -> callback.error("INSTALL_FAILED", exception.message, null)
		}
	}
}
