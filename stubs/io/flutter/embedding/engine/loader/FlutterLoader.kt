// Stand-in for the Flutter engine's FlutterLoader: there is no native engine library to load here.
package io.flutter.embedding.engine.loader

import android.content.Context

class FlutterLoader {
    fun startInitialization(context: Context) {
    }

    fun ensureInitializationComplete(context: Context, args: Array<String>?) {
    }

    fun findAppBundlePath(): String = "flutter_assets"
}
