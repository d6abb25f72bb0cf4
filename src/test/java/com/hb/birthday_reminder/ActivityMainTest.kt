/*
 * Drives ActivityMain's method channels through the engine the activity hands to App, playing
 * Dart's side with BinaryMessenger.call and the shared dartHandler. Each test starts a fresh
 * activity and sends channel calls. Where a call opens a screen for a result, finishStarted
 * answers that screen before the test checks the Reply, the saved preferences, the alarms, or what
 * the app sent back to Dart. dartCalls collects the app's own calls as method and arguments pairs.
 */
package com.hb.birthday_reminder

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.hb.birthday_reminder.background.receivers.ReceiverNotificationCron
import io.flutter.plugin.common.BinaryMessenger
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ActivityMainTest {
    private val dartCalls = ArrayList<Pair<String, Any?>>()
    private lateinit var activity: ActivityMain
    private lateinit var app: App
    private lateinit var messenger: BinaryMessenger

    @Before
    fun start() {
        // The handler is set before the activity is built, so calls the app makes while starting
        // are recorded too.
        BinaryMessenger.dartHandler = { _, call, _ -> dartCalls.add(call.method to call.arguments) }
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        app = activity.application as App
        messenger = app.flutterEngine!!.dartExecutor.binaryMessenger
    }

    @After
    fun stop() {
        // dartHandler lives on the companion, shared by every engine and test, so it is cleared to
        // keep one test's handler out of the next.
        BinaryMessenger.dartHandler = null
    }

    /** The screen that the app started last for result returns with this result. */
    private fun finishStarted(resultCode: Int, data: Intent?) {
        // nextStartedActivityForResult takes the pending start off the list, so each call answers
        // one screen; receiveResult matches the result to its request by that intent.
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    @Test
    fun premiumIsSetCachedAndRefreshesWidgets() {
        val provider = AppWidgetProviderInfo()
        // The provider sits in the app's package, so App.updateWidgets does not skip it and sends
        // widget id 7.
        provider.provider = ComponentName(app, "com.hb.birthday_reminder.Widget")
        shadowOf(AppWidgetManager.getInstance(app)).addBoundWidget(7, provider)
        val prefs = app.getSharedPreferences("prefs", Context.MODE_PRIVATE)

        assertTrue(messenger.call("com.test.birthday/premium", "set_premium").answered)
        assertTrue(app.isPremium())
        assertTrue(prefs.getBoolean("prm", false))
        app.setPremium(false)
        // With the in-memory flag cleared, initialize can only bring it back from the prm entry
        // that set_premium wrote.
        app.initialize()
        assertTrue(app.isPremium())

        assertTrue(messenger.call("com.test.birthday/premium", "set_not_premium").answered)
        assertFalse(app.isPremium())
        assertFalse(prefs.getBoolean("prm", true))
        assertTrue(messenger.call("com.test.birthday/premium", "refresh_widget").answered)
        val updates = shadowOf(app).broadcastIntents.filter { it.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE }
        // One bound provider gives one broadcast per redraw: three are expected, from set_premium,
        // set_not_premium and refresh_widget, and the last carries only id 7.
        assertEquals(3, updates.size)
        assertEquals(7, updates[2].getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)!!.single())
        assertTrue(messenger.call("com.test.birthday/premium", "buy").notImplemented)
    }

    @Test
    fun initSavesHandleAndSchedulesDailyCron() {
        assertTrue(messenger.call("com.test.birthday/schedulerService", "init", 42L).answered)

        val saved = app.getSharedPreferences("com.test.birthdays_flutterPreferences", Context.MODE_PRIVATE)
        // The default -1 makes a missing entry fail instead of matching.
        assertEquals(42L, saved.getLong("schedulerCallbackRawHandle", -1))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)
        assertEquals(
            ReceiverNotificationCron::class.java.name,
            shadowOf(alarm.operation).savedIntent.component!!.className
        )
    }

    @Test
    fun saveFileWritesChosenDocumentOrSaysWhyNot() {
        val document = Uri.parse("content://documents/birthdays.txt")
        val written = ByteArrayOutputStream()
        shadowOf(activity.contentResolver).registerOutputStream(document, written)
        val args = mapOf("data" to "Ann, 12 May", "mime" to "text/plain", "name" to "birthdays.txt")

        val saved = messenger.call("com.test.birthday/savefile", "save_file", args)
        // peek leaves the start on the list for finishStarted; save_file's reply comes only after
        // the screen returns.
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, shadowOf(activity).peekNextStartedActivityForResult().intent.action)
        finishStarted(Activity.RESULT_OK, Intent().setData(document))
        assertEquals(true, saved.value)
        assertEquals("Ann, 12 May", written.toString())

        val cancelled = messenger.call("com.test.birthday/savefile", "save_file", args)
        finishStarted(Activity.RESULT_CANCELED, null)
        assertEquals("CANCELED", cancelled.errorCode)

        val noUri = messenger.call("com.test.birthday/savefile", "save_file", args)
        // An OK result without a URI is answered with the NO DATA error.
        finishStarted(Activity.RESULT_OK, Intent())
        assertEquals("NO DATA", noUri.errorCode)
    }

    @Test
    fun vkLoginAnswersDartWithTokenOrNull() {
        // vk_auth is answered at once; the token reaches Dart later, as a vk_auth_response call,
        // when the login screen returns.
        assertTrue(messenger.call("com.test.birthday/vk_api", "vk_auth").answered)
        finishStarted(Activity.RESULT_OK, Intent().putExtra("access_token", "vk-token"))
        messenger.call("com.test.birthday/vk_api", "vk_auth")
        finishStarted(Activity.RESULT_CANCELED, Intent())

        // A cancelled login still calls back, with null in place of the token.
        assertEquals(listOf("vk_auth_response" to "vk-token", "vk_auth_response" to null), dartCalls)
    }

    @Test
    fun okLoginAnswersDartWithBothTokens() {
        assertTrue(messenger.call("com.test.birthday/ok_api", "ok_auth").answered)
        finishStarted(
            Activity.RESULT_OK,
            Intent().putExtra("access_token", "ok-token").putExtra("session_secret_key", "secret")
        )

        // Both values of the OK result reach Dart as one list: access_token first, then
        // session_secret_key.
        assertEquals(listOf("ok_auth_response" to listOf("ok-token", "secret")), dartCalls)
    }
}
