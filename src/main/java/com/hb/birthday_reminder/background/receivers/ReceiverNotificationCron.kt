/*
 * Turns a daily alarm into a start of FlutterServiceScheduler: schedule sets a repeating wake-up
 * alarm aimed at this receiver, and each delivery calls FlutterServiceScheduler.startService.
 */
package com.hb.birthday_reminder.background.receivers

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.hb.birthday_reminder.background.FlutterServiceScheduler

class ReceiverNotificationCron : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        FlutterServiceScheduler.startService(context)
    }

    companion object {
        /** Runs the scheduler once a day from now on; a second call replaces the alarm. */
        fun schedule(context: Context) {
            val intent = Intent(context, ReceiverNotificationCron::class.java)
            // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on each call,
            // so AlarmManager replaces the earlier alarm instead of adding one.
            val alarmIntent =
                PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The first trigger is the current time, so it fires at once, then daily.
            manager.setRepeating(
                AlarmManager.RTC_WAKEUP,
                System.currentTimeMillis(),
                AlarmManager.INTERVAL_DAY,
                alarmIntent
            )
        }
    }
}
