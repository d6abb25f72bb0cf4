// Stand-in for the Flutter engine (a host program, not rebuilt here): no Dart runs in it; its
// DartExecutor carries the method channels in process.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor

class FlutterEngine(context: Context) {
    val dartExecutor = DartExecutor()

    fun destroy() {
        dartExecutor.binaryMessenger.handlers.clear()
    }
}
