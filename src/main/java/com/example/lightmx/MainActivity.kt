/*
 * Registers the Flutter method channels. The location and update channels go to DeviceCallHandler
 * with 0 and 1, the preview channel to PreviewCallHandler, and the messenger is also handed to
 * NativeLibraryLoader. The preview handler and PreviewDisposer receive the same preparation,
 * executor, sampler collections and Ref slots, so the disposer, run from cleanUpFlutterEngine, can
 * shut down what preview calls opened. prepareUpdateFile checks a downloaded APK against its
 * promised size, package and versions, then places it under cacheDir/updates.
 */
package com.example.lightmx

import android.os.Handler
import android.os.Looper
import apk.nativelibs.NativeLibraryLoader
import app.preview.DeviceCallHandler
import app.preview.PreviewCallHandler
import app.preview.PreviewDisposer
import app.preview.PreviewPreparation
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class MainActivity:FlutterActivity(){
	// Runs the update checks off the main thread.
	val backgroundExecutor:ExecutorService = Executors.newSingleThreadExecutor()
	/**
	 * Nullable, so cleanup does nothing when configure never ran and does nothing again after it
	 * has run.
	 */
	private var previewDisposer:PreviewDisposer? = null

	override fun configureFlutterEngine(flutterEngine:FlutterEngine){
		val messenger = flutterEngine.dartExecutor.binaryMessenger
		MethodChannel(messenger, "app/location").setMethodCallHandler(DeviceCallHandler(this, 0))
		MethodChannel(messenger, "app/update").setMethodCallHandler(DeviceCallHandler(this, 1))
		// The preview calls and their shutdown share one executor and one set of slots.
		val preview = PreviewPreparation(cacheDir)
		// Tasks on this executor run one after another on one thread, so the shared slots are not
		// touched by two preview calls at once.
		val executor = Executors.newSingleThreadExecutor()
		val sequenceFrames = LinkedHashMap<Any, Any>()
		val openSequences = LinkedHashSet<Any>()
		val frameRef = Ref.ObjectRef<Any?>()
		val streamRef = Ref.ObjectRef<Any?>()
		val videoSourceRef = Ref.ObjectRef<Any?>()
		val cacheRef = Ref.ObjectRef<Any?>()
		MethodChannel(messenger, "app/preview").setMethodCallHandler(
			PreviewCallHandler(
				preview,
				executor,
				Handler(Looper.getMainLooper()),
				frameRef,
				streamRef,
				sequenceFrames,
				openSequences,
				videoSourceRef,
				cacheRef,
			)
		)
		// Given the very objects the handler got, not copies, so it sees their current state.
		previewDisposer = PreviewDisposer(
			preview,
			executor,
			sequenceFrames,
			openSequences,
			frameRef,
			streamRef,
			videoSourceRef,
			cacheRef,
		)
		NativeLibraryLoader(messenger)
	}

	override fun cleanUpFlutterEngine(flutterEngine:FlutterEngine){
		// Disposes the preview resources before the engine goes away.
		previewDisposer?.onEngineWillDestroy()
		previewDisposer = null
	}

	/**
	 * Checks that the downloaded file is the promised update of this app and returns it from the
	 * folder that the file provider shares with the installer.
	 */
	fun prepareUpdateFile(path:String, versionCode:Long?, versionName:String, sizeBytes:Long?):File{
		val source = File(path)
		// A null sizeBytes never equals a length, so a missing size fails here as a size mismatch.
		require(source.isFile){"Update file not found: $path"}
		require(source.length() == sizeBytes){"Update size mismatch: expected $sizeBytes, got ${source.length()}"}
		// Null when the file cannot be read as a package archive.
		val archive = packageManager.getPackageArchiveInfo(source.path, 0)
			?: throw IllegalArgumentException("Update file is not an APK")
		require(archive.packageName == packageName){"Update package mismatch: ${archive.packageName}"}
		require(archive.versionName == versionName){
			"Update versionName mismatch: expected $versionName, got ${archive.versionName}"
		}
		// As with size, a null versionCode always fails this check.
		require(archive.longVersionCode == versionCode){
			"Update versionCode mismatch: expected $versionCode, got ${archive.longVersionCode}"
		}
		val installed = packageManager.getPackageInfo(packageName, 0).longVersionCode
		// The version must be strictly newer: with 1 installed, 2 passes and 1 fails.
		require(archive.longVersionCode > installed){
			"Update versionCode ${archive.longVersionCode} is not newer than $installed"
		}
		// Named by the requested versionCode, for example update-2.apk; copyTo creates the updates
		// folder when it is missing.
		val target = File(File(cacheDir, "updates"), "update-$versionCode.apk")
		// Comparing canonical paths avoids copying a file onto itself. Overwriting replaces an
		// earlier copy of the same version.
		if(source.canonicalFile != target.canonicalFile)source.copyTo(target, true)
		return target
	}
}
