// Stand-in for androidx's NotificationCompat under its shrunken name (androidx is not served here):
// e_2 is the notification builder, on the platform's Notification.Builder.
package androidx.core.app

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.os.Build

class k {
    @Suppress("DEPRECATION")
    class e_2(context: Context, channelId: String) {
        private val builder =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Notification.Builder(context, channelId)
            else Notification.Builder(context)

        fun b(title: CharSequence?) = apply { builder.setContentTitle(title) }

        fun a(text: CharSequence?) = apply { builder.setContentText(text) }

        fun e(icon: Int) = apply { builder.setSmallIcon(icon) }

        fun d(priority: Int) = apply { builder.setPriority(priority) }

        fun a(intent: PendingIntent?) = apply { builder.setContentIntent(intent) }

        fun a(): Notification = builder.build()
    }
}
