/*
 * Runs a foreground service that drives a Dart scheduling routine through a Flutter engine held on
 * the App object, and also sets exact alarms that broadcast notification data to
 * ReceiverNotificationShow. Each start command puts the service in the foreground, then either
 * invokes "run_scheduler" on the existing engine or builds a new engine from a callback handle
 * saved in shared preferences. The service is itself the MethodChannel.Result, so success, error
 * and notImplemented each mark callbackFinished, cancel pending retries and stop the service. A 40
 * s retry loop and a "stop_service" call from Dart are the two paths that destroy the engine. A
 * handle must have been saved through saveCallbackHandle first, or no engine is created.
 */
package com.hb.birthday_reminder.background

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.k

import b.e.e.a_2

import com.hb.birthday_reminder.ActivityMain
import com.hb.birthday_reminder.App
import com.hb.birthday_reminder.ChannelHandler
import com.hb.birthday_reminder.R
import com.hb.birthday_reminder.background.receivers.ReceiverNotificationShow

import io.flutter.FlutterInjector
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterCallbackInformation

class FlutterServiceScheduler : Service(), MethodChannel.Result {
    /**
     * Assigned only in initEngine when a new engine is built, so every other access sits inside a
     * try that swallows the uninitialized-property exception.
     */
    private lateinit var retryHandler: Handler
    /**
     * Incremented only by the retry runnable and never reset here, so one service instance
     * re-invokes the scheduler at most four times.
     */
    private var retryCount = 0
    /**
     * Cleared at each runScheduler call and set once Dart replies or asks to stop; the retry
     * runnable reads it to choose between rerunning and tearing down.
     */
    private var callbackFinished = false
    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        // Uses the same id 2345 as onStartCommand, so repeated calls update one notification
        // instead of posting a second one.
        startForeground(2345, buildNotification())
        super.onCreate()
    }

    override fun onDestroy() {
        stopForeground(true)
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(2345, buildNotification())
        runScheduler(this)
        // The system may recreate a sticky service with a null intent; that is harmless because
        // the intent is never read.
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val appName = getString(R.string.str_app_name)
        val notificationTitle = getString(R.string.str_service_notification_title)
        // Notification channels exist only from Android O; creating an existing channel id again
        // does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                "com.test.birth/schedulerServiceNotification",
                notificationTitle,
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)!!
            manager.createNotificationChannel(notificationChannel)
        }
        // Tapping the service notification opens ActivityMain; request code and flags are both 0.
        val intent = PendingIntent.getActivity(this, 0, Intent(this, ActivityMain::class.java), 0)
        val builder =
            k.e_2(this, "com.test.birth/schedulerServiceNotification")
        builder.b(appName)
        builder.a(notificationTitle)
        builder.e(R.drawable.notific_ic)
        builder.d(-1)
        builder.a(intent)

        return builder.a()
    }

    /**
     * -1 is the sentinel for "never saved", so a handle whose value really is -1 would also come
     * back as null.
     */
    private fun getSavedCallbackHandle(context: Context): Long? {
        return with(
            context.getSharedPreferences(
                "com.test.birthdays_flutterPreferences", MODE_PRIVATE
            )
        ) {
            getLong(
                "schedulerCallbackRawHandle",
                -1
            ).let {
                if (it != -1L)
                    it
                else
                    null
            }
        }
    }

    /**
     * apply() writes asynchronously, so the value is visible in memory immediately but reaches
     * disk later.
     */
    private fun writeCallbackHandle(handle: Long, context: Context) {
        with(
            context.getSharedPreferences(
                "com.test.birthdays_flutterPreferences", MODE_PRIVATE
            ).edit()
        ) {
            putLong("schedulerCallbackRawHandle", handle)
            apply()
        }
    }

    /**
     * Passing this as the Result routes Dart's reply to success, error or notImplemented. When no
     * engine exists, initEngine only starts the Dart callback; run_scheduler is first sent by the
     * retry runnable. For example, a cold start builds the engine at 0 s, and at 40 s the runnable
     * raises retryCount to 1 and calls back here, where the engine now exists.
     */
    private fun runScheduler(context: Context) {
        val application = context.applicationContext as App
        val flutterEngine = application.flutterEngine
        callbackFinished = false
        if (flutterEngine != null) {
            val methodChannel = MethodChannel(
                flutterEngine.dartExecutor.binaryMessenger,
                "com.test.birthday/flutterScheduler"
            )
            methodChannel.invokeMethod("run_scheduler", null, this)
        } else
            initEngine(context)
    }

    private fun initEngine(context: Context) {
        val application = context.applicationContext as App

        // Prevents a second engine from replacing one that is already running.
        if (application.flutterEngine != null)
            return
        // The loader must finish initializing before FlutterEngine is built and before
        // findAppBundlePath is used below.
        FlutterInjector.instance()
            .flutterLoader().startInitialization(context)
        FlutterInjector.instance()
            .flutterLoader()
            .ensureInitializationComplete(context, emptyArray())

        val callbackHandle: Long? =
            getSavedCallbackHandle(context)
        val assets: AssetManager = context.assets
        // Without a saved handle, no engine and no retry loop are created, and the service stays
        // in the foreground.
        if (callbackHandle != null) {
            application.flutterEngine = FlutterEngine(context)
            if (application.flutterEngine == null)
                return
            val callbackInfo: FlutterCallbackInformation =
                FlutterCallbackInformation.lookupCallbackInformation(
                    callbackHandle
                )
            // Runs the Dart function registered under the saved handle inside the app bundle, on
            // the new engine.
            application.flutterEngine!!.dartExecutor.executeDartCallback(
                DartExecutor.DartCallback(
                    assets, FlutterInjector.instance().flutterLoader().findAppBundlePath(), callbackInfo
                )
            )
            // Dart calls "stop_service" when it is done. The handler replies before destroying the
            // engine, then nulls the App reference so the next runScheduler builds a fresh engine.
            MethodChannel(
                application.flutterEngine!!.dartExecutor.binaryMessenger,
                "com.test.birthday/schedulerService"
            ).setMethodCallHandler { call, result ->
                if (call.method == "stop_service") {
                    callbackFinished = true
                    try {
                        // Cancels the pending retry so the runnable cannot reuse an engine that is
                        // about to be destroyed.
                        retryHandler.removeCallbacksAndMessages(null)
                    } catch (_: Exception) {
                    }
                    stopSelf()
                    result.success(null)
                    MethodChannel(
                        application.flutterEngine!!.dartExecutor.binaryMessenger,
                        "com.test.birthday/schedulerService"
                    ).setMethodCallHandler(
                        null
                    )
                    MethodChannel(
                        application.flutterEngine!!.dartExecutor.binaryMessenger,
                        "com.test.birthday/schedule_notification"
                    )
                        .setMethodCallHandler(null)
                    application.flutterEngine?.destroy()
                    application.flutterEngine = null
                } else
                    result.notImplemented()
            }
            // Registered after the stop handler, on the same engine messenger, while the engine is
            // still alive.
            ChannelHandler.registerChannels(
                application.flutterEngine!!.dartExecutor.binaryMessenger, context
            )
            // Retries the scheduler up to four times, then shuts the engine and service down.
            retryHandler = Handler()
            // Fires every 40000 ms (40 s) after engine start. If no result has arrived and retryCount
            // is below 4, it calls run_scheduler again. Otherwise it tears down the service and
            // engine.
            retryHandler.postDelayed(object : Runnable {
                override fun run() {
                    if (!callbackFinished && retryCount < 4) {
                        retryCount++
                        retryHandler.postDelayed(this, 40000L)
                        // The runnable has already been reposted, so a Dart reply must cancel it
                        // through removeCallbacksAndMessages.
                        runScheduler(context)
                    } else {
                        // With no reply, the runnable fires at 40, 80, 120 and 160 s, raising
                        // retryCount to 4, and reaches this branch at 200 s.
                        stopForeground(true)
                        stopSelf()
                        try {
                            retryHandler.removeCallbacksAndMessages(null)
                        } catch (_: Exception) {
                        }
                        MethodChannel(
                            application.flutterEngine!!.dartExecutor.binaryMessenger,
                            "com.test.birthday/schedulerService"
                        ).setMethodCallHandler(
                            null
                        )
                        MethodChannel(
                            application.flutterEngine!!.dartExecutor.binaryMessenger,
                            "com.test.birthday/schedule_notification"
                        )
                            .setMethodCallHandler(null)
                        application.flutterEngine?.destroy()
                        application.flutterEngine = null
                    }
                }
            }, 40000L)
        }
    }

    /**
     * Persists the handle that initEngine reads on later starts; it uses only the given context,
     * not service state.
     */
    fun saveCallbackHandle(
        callbackHandle: Long,
        context: Context
    ) {
        writeCallbackHandle(callbackHandle, context)
    }

    /**
     * Unlike stop_service, this path clears the channel handlers but keeps the engine on App, so
     * the next start goes straight to invoking run_scheduler.
     */
    override fun success(data: Any?) {
        callbackFinished = true
        try {
            retryHandler.removeCallbacksAndMessages(null)
            val application = applicationContext as App
            if (application.flutterEngine != null) {
                MethodChannel(
                    application.flutterEngine!!.dartExecutor.binaryMessenger,
                    "com.test.birthday/schedulerService"
                ).setMethodCallHandler(null)
                if (application.flutterEngine != null) {
                    MethodChannel(
                        application.flutterEngine!!.dartExecutor.binaryMessenger,
                        "com.test.birthday/schedule_notification"
                    ).setMethodCallHandler(null)
                }
            }
        } catch (_: Exception) {
        }
        // Kept in a separate try so the service still stops if clearing the handlers threw.
        try {
            stopForeground(true)
            stopSelf()
        } catch (_: Exception) {
        }
    }

    /**
     * Stops the service without clearing channel handlers or destroying the engine.
     */
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
        callbackFinished = true
        try {
            retryHandler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
        stopForeground(true)
        stopSelf()
    }

    /**
     * Same shutdown as error; Dart had no handler for run_scheduler.
     */
    override fun notImplemented() {
        callbackFinished = true
        try {
            retryHandler.removeCallbacksAndMessages(null)
        } catch (_: Exception) {
        }
        stopForeground(true)
        stopSelf()
    }

    companion object {
        /**
         * notificationId is also the PendingIntent request code, so scheduling the same id again
         * updates the extras (FLAG_UPDATE_CURRENT) and replaces the earlier alarm.
         */
        fun scheduleAlarm(
            context: Context, timeInMillis: Long, notificationId: Int,
            title: String, text: String
        ) {
            val intent = Intent(context, ReceiverNotificationShow::class.java)
            intent.putExtra("id", notificationId)
            intent.putExtra("title", title)
            intent.putExtra("text", text)
            val alarmIntent =
                PendingIntent.getBroadcast(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT)
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // From Android M, setExactAndAllowWhileIdle lets the alarm fire while the device is in
            // Doze; older versions use setExact.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                manager.setExactAndAllowWhileIdle(
                    AlarmManager.RTC_WAKEUP,
                    timeInMillis,
                    alarmIntent
                )
            } else {
                manager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, alarmIntent)
            }
        }

        /**
         * PendingIntent matching ignores extras, so an intent without title or text still matches
         * the alarm set by scheduleAlarm for the same notificationId.
         */
        fun cancelAlarm(context: Context, notificationId: Int) {
            val intent = Intent(context, ReceiverNotificationShow::class.java)
            val alarmIntent = PendingIntent.getBroadcast(
                context,
                notificationId,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT
            )
            val manager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            manager.cancel(alarmIntent)
        }

        /**
         * Each start reaches onStartCommand, which puts the service in the foreground again and
         * reruns the scheduler.
         */
        fun startService(context: Context) {
            val intent = Intent(context, FlutterServiceScheduler::class.java)
            a_2.a(context, intent)
        }
    }
}
