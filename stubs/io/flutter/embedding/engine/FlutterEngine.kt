// Stand-in for the Flutter engine (a host engine, not rebuilt here): it runs no Dart and only
// carries the messenger that routes method-channel calls between the app and the Dart side.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
}

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
}
