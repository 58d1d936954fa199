// Stand-in for Flutter's FlutterActivity: creates the engine with the activity and hands it to the
// configure and clean-up calls that a subclass overrides.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity:Activity(){
	var flutterEngine:FlutterEngine? = null
		private set

	override fun onCreate(savedInstanceState:Bundle?){
		super.onCreate(savedInstanceState)
		flutterEngine = FlutterEngine().also(::configureFlutterEngine)
	}

	override fun onDestroy(){
		flutterEngine?.let(::cleanUpFlutterEngine)
		flutterEngine = null
		super.onDestroy()
	}

	open fun configureFlutterEngine(flutterEngine:FlutterEngine){}

	open fun cleanUpFlutterEngine(flutterEngine:FlutterEngine){}
}
