// Stand-in for the Flutter engine's DartExecutor: it keeps the entry point that it was asked to run,
// since no Dart code runs here, and the engine's messenger.
package io.flutter.embedding.engine.dart

import android.content.res.AssetManager
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.view.FlutterCallbackInformation

class DartExecutor {
    val binaryMessenger = BinaryMessenger()
    var dartCallback: DartCallback? = null
        private set

    fun executeDartCallback(dartCallback: DartCallback) {
        this.dartCallback = dartCallback
    }

    class DartCallback(
        val androidAssetManager: AssetManager,
        val pathToBundle: String,
        val callbackHandle: FlutterCallbackInformation
    )
}
