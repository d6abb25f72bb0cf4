// Stand-in for Flutter's MethodChannel, on the in-process BinaryMessenger stand-in.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(data: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val result = callback ?: object : Result {
            override fun success(data: Any?) {}
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        }
        val dart = BinaryMessenger.dartHandler ?: return result.notImplemented()
        // Hands the call over unencoded, unlike Flutter, whose channel codec rejects arguments it
        // cannot write.
        dart(name, MethodCall(method, arguments), result)
    }
}
