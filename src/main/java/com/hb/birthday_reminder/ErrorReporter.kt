/*
 * Logs the message and stack trace at error level, prefixed by the package name.
 */
package com.hb.birthday_reminder

import android.content.Context
import android.util.Log

object ErrorReporter {
    fun report(context: Context, message: String, stackTrace: String) {
        Log.e("ErrorReporter", "${context.packageName}: $message\n$stackTrace")
    }
}
