/*
 * Posts a reminder when an alarm delivers its intent: it makes sure the channel exists, builds the
 * notification from the intent's title and text, and posts it under the intent's id, with a click
 * opening ActivityMain.
 */
package com.hb.birthday_reminder.background.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.k
import com.hb.birthday_reminder.ActivityMain
import com.hb.birthday_reminder.R

/** Shows the notification that FlutterServiceScheduler.scheduleAlarm set: extras id, title and text. */
class ReceiverNotificationShow : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing id becomes 0; posting again under an id already shown replaces that
        // notification.
        val id = intent.getIntExtra("id", 0)
        val manager = context.getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every receive; creating a channel whose id already exists does not add
            // a second one.
            manager.createNotificationChannel(
                NotificationChannel(
                    "com.test.birth/reminderNotification",
                    context.getString(R.string.str_app_name),
                    NotificationManager.IMPORTANCE_HIGH
                )
            )
        }
        // The id as request code keeps each reminder's open intent a separate PendingIntent.
        val open = PendingIntent.getActivity(context, id, Intent(context, ActivityMain::class.java), 0)
        val builder = k.e_2(context, "com.test.birth/reminderNotification")
        builder.b(intent.getStringExtra("title"))
        builder.a(intent.getStringExtra("text"))
        builder.e(R.drawable.notific_ic)
        // On k.e_2, b, a and e set title, text and small icon, d passes 1 to setPriority, a(open)
        // sets the click intent, and a() builds.
        builder.d(1)
        builder.a(open)
        manager.notify(id, builder.a())
    }
}
