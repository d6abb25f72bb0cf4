// Stand-in for the Flutter engine's FlutterCallbackInformation: the Dart callback behind a raw handle.
package io.flutter.view

class FlutterCallbackInformation private constructor(val handle: Long) {
    companion object {
        @JvmStatic
        fun lookupCallbackInformation(handle: Long): FlutterCallbackInformation =
            FlutterCallbackInformation(handle)
    }
}
