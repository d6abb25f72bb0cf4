/*
 * Checks the background path: the daily cron alarm starts FlutterServiceScheduler. The service
 * runs Dart's scheduler on App's engine when one is attached, or else builds a headless engine
 * from a saved callback handle. Notification alarms set through the schedule_notification channel
 * fire ReceiverNotificationShow. Dart's side is either the global dartHandler set by dart or
 * direct calls on an engine's messenger, and stop clears that handler after each test.
 */
package com.hb.birthday_reminder

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import com.hb.birthday_reminder.background.FlutterServiceScheduler
import com.hb.birthday_reminder.background.receivers.ReceiverNotificationCron
import com.hb.birthday_reminder.background.receivers.ReceiverNotificationShow
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    private val dartCalls = ArrayList<String>()
    private lateinit var app: App
    /**
     * A getter, so each use reads the AlarmManager shadow of the current app.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))

    @Before
    fun start() {
        app = RuntimeEnvironment.getApplication() as App
    }

    @After
    fun stop() {
        BinaryMessenger.dartHandler = null
    }

    /** Dart's side: records each call; answers run_scheduler only when [answer] is set. */
    private fun dart(answer: Boolean) {
        BinaryMessenger.dartHandler = { channel, call, result ->
            dartCalls.add("$channel ${call.method}")
            if (answer) result.success(null)
        }
    }

    private fun startScheduler() =
        Robolectric.buildService(FlutterServiceScheduler::class.java).create().startCommand(0, 1).get()

    /**
     * The time is a fixed wall-clock instant in milliseconds; the alarm test checks it arrives
     * unchanged as triggerAtMs.
     */
    private fun scheduleReminder(messenger: BinaryMessenger, id: Int) = messenger.call(
        "com.test.birthday/schedule_notification",
        "schedule_notification",
        mapOf("time" to 1767000000000L, "id" to id, "title" to "Ann", "text" to "Birthday today")
    )

    @Test
    fun cronAlarmStartsSchedulerService() {
        ReceiverNotificationCron.schedule(app)
        alarms.fireAlarm(alarms.scheduledAlarms.single())
        // Idling the main looper lets the fired broadcast reach ReceiverNotificationCron.
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(FlutterServiceScheduler::class.java.name, shadowOf(app).nextStartedService.component!!.className)
    }

    @Test
    fun schedulerRunsOnAppEngineAndStopsWhenDartAnswers() {
        dart(answer = true)
        app.attachEngine(FlutterEngine(app))

        val service = startScheduler()

        // With an engine attached and Dart answering, run_scheduler on the flutterScheduler
        // channel goes out exactly once.
        assertEquals(listOf("com.test.birthday/flutterScheduler run_scheduler"), dartCalls)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun schedulerWithoutEngineRunsHeadlessOneFromSavedHandleUntilStopService() {
        // No engine is attached, so the service falls back to the handle saved here and builds an
        // engine of its own.
        FlutterServiceScheduler().saveCallbackHandle(42L, app)
        val service = startScheduler()

        val engine = app.flutterEngine!!
        assertEquals(42L, engine.dartExecutor.dartCallback!!.callbackHandle.handle)
        assertTrue(scheduleReminder(engine.dartExecutor.binaryMessenger, 5).answered)
        // stop_service answers with null, stops the service and clears App's engine.
        assertEquals(null, engine.dartExecutor.binaryMessenger.call("com.test.birthday/schedulerService", "stop_service").value)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(app.flutterEngine)
    }

    @Test
    fun headlessSchedulerRetriesFourTimesThenShutsDown() {
        dart(answer = false)
        FlutterServiceScheduler().saveCallbackHandle(42L, app)
        val service = startScheduler()

        // Dart never answers: four 40-second steps of looper time give four run_scheduler calls
        // while the service keeps running; a fifth step adds no call, and the service stops and
        // drops its engine.
        repeat(4) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40)) }
        assertEquals(4, dartCalls.size)
        assertFalse(shadowOf(service).isStoppedBySelf)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40))
        assertEquals(4, dartCalls.size)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertNull(app.flutterEngine)
    }

    @Test
    fun schedulerWithNeitherEngineNorHandleMakesNoEngine() {
        startScheduler()

        // Without an attached engine or a saved handle, no engine is built.
        assertNull(app.flutterEngine)
    }

    @Test
    fun notificationAlarmIsSetCancelledAndShowsReminderWhenItFires() {
        Robolectric.buildActivity(ActivityMain::class.java).setup()
        val messenger = app.flutterEngine!!.dartExecutor.binaryMessenger
        scheduleReminder(messenger, 3)
        assertTrue(scheduleReminder(messenger, 4).answered)
        // Cancelling id 4 leaves only the alarm for id 3.
        messenger.call("com.test.birthday/schedule_notification", "cancel_notification", mapOf("id" to 4))

        val alarm = alarms.scheduledAlarms.single()
        assertEquals(1767000000000L, alarm.triggerAtMs)
        // The alarm is set to fire even while the device idles.
        assertTrue(alarm.isAllowWhileIdle)
        assertEquals(ReceiverNotificationShow::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        alarms.fireAlarm(alarm)
        shadowOf(Looper.getMainLooper()).idle()
        // The notification is posted under the reminder's id, 3, with the title and text given to
        // schedule_notification.
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(3)
        assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Birthday today", shown.extras.getString(Notification.EXTRA_TEXT))
    }
}
