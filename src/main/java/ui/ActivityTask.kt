/*
 * Runs one UI step chosen by kind, and only kind 4 does anything. It turns the file into a content
 * URI through the app's file provider, starts a view intent for a package archive with read
 * permission granted, and answers true. Any other kind never answers.
 */
package ui

import android.content.Intent
import androidx.core.content.FileProvider
import com.example.lightmx.MainActivity
import io.flutter.plugin.common.MethodChannel
import java.io.File

// kind 4 hands a checked update file to the system installer and answers the call
class ActivityTask(
	val activity:MainActivity,
	val callback:MethodChannel.Result,
	val file:File,
	val kind:Int,
):Runnable{
	override fun run(){
		when(kind){
			4 -> {
				val uri = FileProvider.getUriForFile(activity, activity.packageName + ".fileprovider", file)
				activity.startActivity(
					Intent(Intent.ACTION_VIEW)
						.setDataAndType(uri, "application/vnd.android.package-archive")
						.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
				)
				callback.success(true)
			}
		}
	}
}
