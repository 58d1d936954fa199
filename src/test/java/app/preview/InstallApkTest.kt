/*
 * Checks that installApk on the update channel hands a verified APK to the installer through the
 * file provider. It also checks that a file not matching the promised size, name, code or path is
 * turned away with a code and a message. fields builds the request arguments from the test APK;
 * each case overrides one of them.
 */
package app.preview

import android.content.Intent
import com.example.lightmx.MainActivity
import example.call
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InstallApkTest{
	private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
	// Built at build time from src/test/update/AndroidManifest.xml: versionCode 2, versionName 1.1.0.
	private val update = File("target/update.apk")
	/**
	 * Map plus pairs replaces matching keys: fields("sizeBytes" to 1) keeps the other three and
	 * sets only the size.
	 */
	private fun fields(vararg changes:Pair<String, Any?>) = mapOf(
		"path" to update.path,
		"versionCode" to 2,
		"versionName" to "1.1.0",
		"sizeBytes" to update.length(),
	) + changes

	@Test
	fun installApkHandsTheCheckedUpdateToTheInstaller(){
		shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
		// The answer is success and an intent is started.
		assertEquals("success", activity.call("app/update", "installApk", fields())?.kind)
		val started = shadowOf(activity).nextStartedActivity
		assertEquals(Intent.ACTION_VIEW, started.action)
		assertEquals("application/vnd.android.package-archive", started.type)
		// The URI ends in update-2.apk, after the versionCode sent.
		assertEquals("content://com.example.lightmx.fileprovider/updates/update-2.apk", started.dataString)
		assertTrue(started.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
	}

	@Test
	fun installApkRejectsWhatIsNotThePromisedUpdate(){
		shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
		// Each change must fail with INSTALL_FAILED and a message naming the field, for example
		// "size" from a size mismatch.
		for((changes, expected) in listOf(
			arrayOf("sizeBytes" to 1) to "size",
			arrayOf("versionName" to "9.9") to "versionName",
			arrayOf("versionCode" to 3) to "versionCode",
			arrayOf("path" to "missing.apk") to "not found",
		)){
			val answer = activity.call("app/update", "installApk", fields(*changes))!!
			assertEquals("INSTALL_FAILED", answer.code)
			assertTrue(answer.message, answer.message!!.contains(expected))
		}
		// A missing versionName is answered with its own code, INVALID_UPDATE.
		assertEquals("INVALID_UPDATE", activity.call("app/update", "installApk", fields("versionName" to null))?.code)
		shadowOf(activity.packageManager).setCanRequestPackageInstalls(false)
		// Without install permission the call is refused even for a valid file.
		assertEquals("INSTALL_PERMISSION_REQUIRED", activity.call("app/update", "installApk", fields())?.code)
		// None of the calls in this test started an activity.
		assertEquals(null, shadowOf(activity).nextStartedActivity)
	}
}
