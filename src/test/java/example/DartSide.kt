package example

import android.content.Context
import android.location.LocationManager
import com.example.lightmx.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The example: plays the Dart side. It starts MainActivity under Robolectric and sends the calls
 * of a text file, one a line: `<channel> <method> <JSON arguments or nothing>`, or `host ...` for
 * what the phone's user does (`host installs allow|refuse`, `host location on|off`,
 * `host destroy`). It prints one line per answer and any activity the call started.
 */
@RunWith(RobolectricTestRunner::class)
class DartSide{
	@Test
	fun play(){
		val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
		val activity = controller.get()
		for(line in File(System.getProperty(CALLS)).readLines().map(String::trim)){
			if(line.isEmpty() || line.startsWith("#"))continue
			val words = line.split(Regex("\\s+"), 3)
			if(words[0] == "host"){
				when(val act = words.drop(1).joinToString(" ")){
					"installs allow", "installs refuse" ->
						shadowOf(activity.packageManager).setCanRequestPackageInstalls(act.endsWith("allow"))
					"location on", "location off" ->
						shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
							.setLocationEnabled(act.endsWith("on"))
					"destroy" -> controller.pause().stop().destroy()
					else -> error("Unknown host line: $line")
				}
				println("> $line")
				continue
			}
			val arguments = words.getOrNull(2)?.let{ plain(JSONObject(it)) }
			val answer = activity.call(words[0], words[1], arguments)
			println("${words[0]} ${words[1]} -> " + when(answer?.kind){
				null -> "no answer within the time limit"
				"success" -> "success ${show(answer.value)}"
				"error" -> "error ${answer.code}: ${answer.message}, details ${show(answer.details)}"
				else -> answer.kind
			})
			shadowOf(activity).nextStartedActivity?.let{ println("  started ${it.action} ${it.data}") }
		}
	}

	companion object{
		private const val CALLS = "example.calls"

		@JvmStatic
		fun main(args:Array<String>){
			// The sandbox reloads classes, so the file goes by a system property, not a static.
			System.setProperty(CALLS, args.firstOrNull() ?: error("Usage: DartSide <calls file>"))
			val result = JUnitCore.runClasses(DartSide::class.java)
			result.failures.forEach{ println(it.trace) }
			// Robolectric leaves a non-daemon thread behind.
			exitProcess(if(result.wasSuccessful()) 0 else 1)
		}

		/** JSON as the Dart side's codec would hand it over: maps, lists, strings and numbers. */
		fun plain(value:Any?):Any? = when(value){
			is JSONObject -> value.keys().asSequence().associateWith{ plain(value.get(it)) }
			is JSONArray -> (0 until value.length()).map{ plain(value.get(it)) }
			JSONObject.NULL -> null
			else -> value
		}

		fun show(value:Any?):String = when(value){
			is ByteArray -> "bytes(${value.size}: ${value.take(8).joinToString(" "){ (it.toInt() and 255).toString() }}${if(value.size > 8) " ..." else ""})"
			is Map<*, *> -> value.entries.joinToString(", ", "{", "}"){ "${it.key}=${show(it.value)}" }
			is List<*> -> value.joinToString(", ", "[", "]"){ show(it) }
			else -> value.toString()
		}
	}
}
