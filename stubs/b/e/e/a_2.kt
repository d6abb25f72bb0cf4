// Stand-in for androidx's ContextCompat under its shrunken name (androidx is not served here):
// starts a service as a foreground service from Android O on, else as a plain one.
package b.e.e

import android.content.Context
import android.content.Intent
import android.os.Build

object a_2 {
    @JvmStatic
    fun a(context: Context, intent: Intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(intent)
        else context.startService(intent)
    }
}
