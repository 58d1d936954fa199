/*
 * Answers Flutter method calls about location and app updates, choosing the call set by kind and
 * replying through the given result. Unknown method names get notImplemented. installApk is the
 * only call that replies later: it checks the arguments and the install permission here, then
 * hands the work and the result to BackgroundTask on the activity's background executor.
 */
package app.preview

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.provider.Settings
import com.example.lightmx.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

// kind 0 answers the location calls, any other kind answers the app update calls
class DeviceCallHandler(
	val activity:MainActivity,
	val kind:Int,
):MethodChannel.MethodCallHandler{
	override fun onMethodCall(call:MethodCall, result:MethodChannel.Result) = when(kind){
		0 -> when(call.method){
			"isLocationEnabled" -> result.success(
				activity.getSystemService(Context.LOCATION_SERVICE)
					.let{it as? LocationManager}
					?.let { manager ->
						runCatching {
							// From Android P the manager reports the overall location switch; on
							// earlier versions location counts as on if either the GPS or the
							// network provider is on. A missing service or any exception yields
							// false.
							if(
								android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P
							) manager.isLocationEnabled
							else manager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
							manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
						}.getOrDefault(false)
					} == true
			)
			"openLocationSettings" -> result.success(
				Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.also(activity::startActivity)
					.let { true }
			)
			else -> result.notImplemented()
		}
		else -> when(call.method){
			"getVersionInfo" -> try{
				val packageInfo = activity.packageManager
					.getPackageInfo(activity.packageName, 0)
				result.success(
					mapOf(
						"versionName" to (
							packageInfo.versionName ?:""
						),
						"versionCode" to (
							packageInfo.run {
								// longVersionCode exists from P onward; older versions widen the
								// deprecated int code.
								if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P)
								longVersionCode else @Suppress("DEPRECATION")versionCode.toLong()
							}
						),
					)
				)
			}catch(_:PackageManager.NameNotFoundException){
				result.error("VERSION_UNAVAILABLE", "无法读取当前 App 版本", null)
			}
			"canInstallPackages" -> result.success(activity.run {
				// Below O there is no per-app install permission, so the answer is always true
				// there.
				android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
				packageManager.canRequestPackageInstalls()
			})
			"installApk" -> {
				val path = call.argument<String>("path")
				// Reading as Number accepts Dart ints that arrive as either Integer or Long before
				// widening them to Long.
				val versionCode = call.argument<Number>("versionCode")
					?.toLong()
				val versionName = call.argument<String>("versionName")
				val sizeBytes = call.argument<Number>("sizeBytes")
					?.toLong()
				// A single absent argument rejects the whole request before the permission is
				// checked.
				if(path==null ||versionCode==null ||versionName==null ||sizeBytes==null)
					result.error("INVALID_UPDATE", "更新安装信息不完整", null)
				else if(
					android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O ||
					activity.packageManager.canRequestPackageInstalls()
				)activity.backgroundExecutor.execute(
					BackgroundTask(
						activity,
						path,
						versionCode,
						versionName,
						sizeBytes,
						result
					)
				)
				else result.error("INSTALL_PERMISSION_REQUIRED", "请允许 LightMX 安装应用", null)
			}
			"openInstallPermissionSettings" -> try{
				// Below O nothing is opened, yet the call still succeeds with null.
				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)
					activity.startActivity(
						Intent(
							Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
							Uri.parse("package:" + activity.packageName)
						)
					)
				result.success(null)
			}catch(_:ActivityNotFoundException){
				result.error("INSTALL_SETTINGS_UNAVAILABLE", "无法打开安装授权设置", null)
			}catch(_:SecurityException){
				result.error("INSTALL_SETTINGS_DENIED", "系统不允许打开安装授权设置", null)
			}
			else -> result.notImplemented()
		}
	}
}
