// Stand-in for the Flutter embedding's FlutterFragmentActivity (the Flutter engine is a host program,
// not rebuilt here): when created, it makes an engine of its own and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterFragmentActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
