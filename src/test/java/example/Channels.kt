package example

import android.os.Looper
import com.example.lightmx.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/**
 * One answer to a call: kind is success, error or notImplemented; code, message and details are
 * an error's.
 */
data class Answer(
	val kind:String,
	val value:Any? = null,
	val code:String? = null,
	val message:String? = null,
	val details:Any? = null,
)

/**
 * Plays the Dart side of one call: sends it on the activity's engine messenger and idles the main
 * looper until the answer comes; null when none came within the time limit.
 */
fun MainActivity.call(channel:String, method:String, arguments:Any? = null, timeoutMs:Long = 10_000):Answer?{
	var answer:Answer? = null
	flutterEngine!!.dartExecutor.binaryMessenger.send(channel, MethodCall(method, arguments), object:MethodChannel.Result{
		override fun success(result:Any?){ answer = Answer("success", result) }
		override fun error(errorCode:String, errorMessage:String?, errorDetails:Any?){
			answer = Answer("error", null, errorCode, errorMessage, errorDetails)
		}
		override fun notImplemented(){ answer = Answer("notImplemented") }
	})
	val deadline = System.currentTimeMillis() + timeoutMs
	while(answer == null && System.currentTimeMillis() < deadline){
		shadowOf(Looper.getMainLooper()).idle()
		if(answer == null)Thread.sleep(2)
	}
	return answer
}
