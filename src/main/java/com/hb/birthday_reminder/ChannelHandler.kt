package com.hb.birthday_reminder

import android.content.Context
import com.hb.birthday_reminder.background.FlutterServiceScheduler
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel

object ChannelHandler {
    /** Notification alarms: schedule_notification {time, id, title, text} and cancel_notification {id}. */
    fun registerHandlers(messenger: BinaryMessenger, context: Context) {
        MethodChannel(
            messenger,
            "com.test.birthday/schedule_notification"
        ).setMethodCallHandler { call, result ->
            // Dart whole numbers arrive as Int or Long.
            if (call.method == "schedule_notification") {
                FlutterServiceScheduler.scheduleAlarm(
                    context,
                    call.argument<Number>("time")!!.toLong(),
                    call.argument<Number>("id")!!.toInt(),
                    call.argument<String>("title")!!,
                    call.argument<String>("text")!!
                )
                result.success(null)
            } else if (call.method == "cancel_notification") {
                FlutterServiceScheduler.cancelAlarm(context, call.argument<Number>("id")!!.toInt())
                result.success(null)
            } else {
                result.notImplemented()
            }
        }
    }

    /** The background engine's channels. */
    fun registerChannels(messenger: BinaryMessenger, context: Context) {
        registerHandlers(messenger, context)
    }

    fun registerListeners(messenger: BinaryMessenger, activity: ActivityMain) {
        // No listener channel is part of this app yet.
    }

    fun registerCallbacks(messenger: BinaryMessenger, activity: ActivityMain) {
        // No callback channel is part of this app yet.
    }
}
