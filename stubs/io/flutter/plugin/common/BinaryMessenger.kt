// Stand-in for the Flutter engine's BinaryMessenger (the engine is a host program, not rebuilt here).
// Channels live per messenger and per name; messages pass in process, without a codec.
// Whoever plays the Dart side calls the app's handlers with dartInvoke and receives the calls that the
// app makes with invokeMethod through dartHandler.
package io.flutter.plugin.common

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Calls a channel's platform handler as Dart's invokeMethod would; without one, not implemented. */
    fun dartInvoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = handlers[channel] ?: return result.notImplemented()
        try {
            handler.onMethodCall(MethodCall(method, arguments), result)
        } catch (ex: RuntimeException) {
            result.error("error", ex.message, null)
        }
    }

    companion object {
        /** Dart's own handler for the app's calls (channel, call, reply), on every engine. */
        var dartHandler: ((String, MethodCall, MethodChannel.Result) -> Unit)? = null
    }
}
