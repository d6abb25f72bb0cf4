/*
 * Lets tests play Dart's side of a method channel: call invokes a handler through dartInvoke and
 * returns a Reply that records whether and how the app answered.
 */
package com.hb.birthday_reminder

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

/** Dart's side of one call: what the app answered. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(data: Any?) {
        answered = true
        value = data
    }

    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        answered = true
        // Only the code is kept; the message and details are dropped.
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Reply =
    Reply().also { dartInvoke(channel, method, arguments, it) }
