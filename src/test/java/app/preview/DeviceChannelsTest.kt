/*
 * Calls the location, update and deferred component channels of a MainActivity built by
 * Robolectric, through the test helper call. It checks each answer, and the intents the calls
 * start, against switches and permissions set on Robolectric shadows.
 */
package app.preview

import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.provider.Settings
import com.example.lightmx.MainActivity
import example.Answer
import example.call
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DeviceChannelsTest{
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

	@Test
	fun locationChannelReadsTheSwitchAndOpensSettings(){
		val location = shadowOf(activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
		// Flipping the shadowed switch must flip the answer from true to false.
		location.setLocationEnabled(true)
		assertEquals(Answer("success", true), activity.call("app/location", "isLocationEnabled"))
		location.setLocationEnabled(false)
		assertEquals(Answer("success", false), activity.call("app/location", "isLocationEnabled"))
		assertEquals(Answer("success", true), activity.call("app/location", "openLocationSettings"))
		// nextStartedActivity takes the intent recorded by the previous call.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
		// A method the handler does not know is answered notImplemented.
		assertEquals(Answer("notImplemented"), activity.call("app/location", "getPosition"))
	}

	@Test
	fun updateChannelGivesVersionAndInstallPermission(){
		// The expected values are the test app's own versionName and versionCode.
		assertEquals(
			Answer("success", mapOf("versionName" to "1.0.0", "versionCode" to 1L)),
			activity.call("app/update", "getVersionInfo"),
		)
		// The answer follows the shadowed install permission both ways.
		shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
		assertEquals(Answer("success", false), activity.call("app/update", "canInstallPackages"))
		shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
		assertEquals(Answer("success", true), activity.call("app/update", "canInstallPackages"))
		// Answers null yet starts the settings screen for this package, as checked below.
		assertEquals(Answer("success", null), activity.call("app/update", "openInstallPermissionSettings"))
		val started:Intent = shadowOf(activity).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
		assertEquals("package:com.example.lightmx", started.dataString)
	}

	@Test
	fun deferredComponentCallsAnswerNull(){
		// A channel that MainActivity does not register still answers null for this method.
		assertEquals(Answer("success", null), activity.call("flutter/deferredcomponent", "installDeferredComponent"))
	}
}
