package com.hb.birthday_reminder

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import io.flutter.embedding.engine.FlutterEngine

class App : Application() {
    // The engine the app's channels run on: ActivityMain's, or the headless one of FlutterServiceScheduler.
    var flutterEngine: FlutterEngine? = null
    private var premium = false

    /** Restores the premium state from the cache that ActivityMain writes. */
    fun initialize() {
        premium = getSharedPreferences("prefs", Context.MODE_PRIVATE).getBoolean("prm", false)
    }

    fun attachEngine(engine: FlutterEngine) {
        flutterEngine = engine
    }

    fun setPremium(value: Boolean) {
        premium = value
    }

    fun isPremium(): Boolean {
        return premium
    }

    /** Asks each widget provider of this package to redraw its widgets. */
    fun updateWidgets() {
        val manager = AppWidgetManager.getInstance(this)
        for (info in manager.installedProviders) {
            if (info.provider.packageName != packageName)
                continue
            val intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.component = info.provider
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, manager.getAppWidgetIds(info.provider))
            sendBroadcast(intent)
        }
    }
}
