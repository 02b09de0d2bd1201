// Stand-in for the Flutter embedding's FlutterActivity (a host engine, not rebuilt here): an
// Activity that makes a FlutterEngine on create, hands it to configureFlutterEngine, and hands it
// to cleanUpFlutterEngine on destroy. No Dart runs; a run plays the Dart side through the
// engine's messenger.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val engine = FlutterEngine(this)
        flutterEngine = engine
        configureFlutterEngine(engine)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    open fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine?.let { cleanUpFlutterEngine(it) }
        flutterEngine = null
        super.onDestroy()
    }
}
