// The start: runs the app in its Android host (Robolectric: App and ActivityMain made from the manifest as
// Android makes them) and plays the Dart side from standard input, a line at a time. See README.
package com.hb.birthday_reminder

import android.app.Activity
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.time.Duration
import kotlin.system.exitProcess
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager

/**
 * Plays the Dart side from standard input inside a single Robolectric test: each line is a channel
 * call, an activity result or a lapse of time, and after each line the main looper is idled and
 * report prints what changed.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    private lateinit var activity: ActivityMain
    /**
     * Controllers of the services started so far, so that a second start of a running service
     * reaches the same instance.
     */
    private val services = ArrayList<ServiceController<out Service>>()
    /**
     * Descriptions of the alarms printed last, which report and passTime compare against.
     */
    private var alarms = emptyList<String>()
    private var shown = 0
    /**
     * Milliseconds added by time commands, which the wall clock does not see.
     */
    private var skipped = 0L

    @Test
    fun run() {
        BinaryMessenger.dartHandler = { channel, call, result ->
            println("dart <- $channel ${call.method} ${call.arguments}")
            result.notImplemented()
        }
        activity = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        println("ActivityMain started")
        val input = System.`in`.bufferedReader()
        while (true) {
            // End of input ends the run.
            val line = input.readLine()?.trim() ?: break
            // Splitting into at most three parts lets JSON arguments contain spaces:
            // "com.test.birthday/premium set_premium" has two parts, and a schedule_notification
            // line keeps its whole map as the third.
            val words = line.split(Regex("\\s+"), 3)
            when {
                words[0] == "result" -> activityResult(words.drop(1).joinToString(" "))
                words[0] == "time" -> passTime(words[1].toLong())
                words.size >= 2 -> callChannel(words[0], words[1], words.getOrNull(2))
                else -> println("? $line")
            }
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
    }

    /** The clock moves on; each alarm that falls due fires, as Android would fire it. */
    private fun passTime(seconds: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))
        // The app reads the real wall clock; Robolectric's moves only for the looper.
        skipped += seconds * 1000
        val manager = shadowOf(activity.getSystemService(AlarmManager::class.java))
        while (true) {
            // An alarm is due once its trigger time is at or before the real clock plus skipped.
            // For an alarm set 90 seconds ahead, "time 60" leaves it waiting and a second "time
            // 60" fires it. The loop stops at the first alarm that is not yet due.
            val due = manager.peekNextScheduledAlarm()?.takeIf { it.triggerAtMs <= System.currentTimeMillis() + skipped } ?: break
            val fired = describe(due)
            println("alarm fired: $fired")
            // Dropping it here keeps report from also printing it as gone.
            alarms = alarms - fired
            manager.fireAlarm(due)
            shadowOf(Looper.getMainLooper()).idle()
            report()
        }
    }

    private fun describe(alarm: ShadowAlarmManager.ScheduledAlarm): String {
        val intent = shadowOf(alarm.operation).savedIntent
        val extras = intent.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""
        // This text is each alarm's identity in the set and gone lists, for example
        // ".background.receivers.ReceiverNotificationShow at 1767000000000" followed by the extras
        // map; an intent without extras adds nothing after the time.
        return "${intent.component?.shortClassName} at ${alarm.triggerAtMs} $extras"
    }

    private fun callChannel(channel: String, method: String, json: String?) {
        val messenger = (activity.application as App).flutterEngine?.dartExecutor?.binaryMessenger
            ?: return println("no engine")
        var answered = false
        val reply = object : MethodChannel.Result {
            // An answer that arrives later, for instance after a result line, is printed then,
            // with the method name.
            override fun success(data: Any?) = answer("$data")

            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) =
                answer("error $errorCode: $errorMessage")

            override fun notImplemented() = answer("not implemented")

            fun answer(text: String) = println("$method: $text").also { answered = true }
        }
        messenger.dartInvoke(channel, method, json?.let { plain(JSONTokener(it).nextValue()) }, reply)
        // A save_file call prints "no reply yet" here, and true once a result ok line hands back a
        // document.
        if (!answered) println("$method: no reply yet")
    }

    private fun activityResult(how: String) {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return println("no screen waits for a result")
        val data = Intent()
        // The first word, ok or anything else, is dropped; key=value words become string extras
        // and any other word becomes the data URI, as in "result ok access_token=vk-token".
        val words = how.split(" ").drop(1)
        for (word in words) {
            if (word.contains("=")) {
                data.putExtra(word.substringBefore("="), word.substringAfter("="))
            } else {
                val uri = Uri.parse(word)
                if (uri.scheme == "file")
                    // A file URI gets a stream that writes to that path, so saved documents land
                    // on disk.
                    shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { FileOutputStream(uri.path) }
                data.data = uri
            }
        }
        // Only text starting with ok gives RESULT_OK; anything else, a bare result line included,
        // cancels.
        val code = if (how.startsWith("ok")) Activity.RESULT_OK else Activity.RESULT_CANCELED
        shadowOf(activity).receiveResult(started.intent, code, data)
    }

    /** Prints what changed: services started and stopped, alarms set and gone, notifications posted. */
    private fun report() {
        val app = activity.application
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className).asSubclass(Service::class.java)
            println("service started: ${type.simpleName}")
            val running = services.find { it.get().javaClass == type }
            // A running service of the same class gets another start with id 2 instead of a second
            // instance.
            running?.startCommand(0, 2) ?: services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1))
        }
        services.removeAll { service ->
            shadowOf(service.get()).isStoppedBySelf.also { if (it) println("service stopped").also { service.destroy() } }
        }
        val now = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { describe(it) }
        (alarms - now.toSet()).forEach { println("alarm gone: $it") }
        (now - alarms.toSet()).forEach { println("alarm set: $it") }
        alarms = now
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Only notifications past the count printed before are shown.
        notifications.drop(shown).forEach {
            println("notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} - ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        shown = notifications.size
    }

    /** JSON as Dart's codec hands it over: maps, lists, whole numbers as Long. */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        is Int -> value.toLong()
        // JSONObject.NULL becomes null; with ints turned into Long above, {"id": 3} arrives as a
        // map holding id 3L.
        JSONObject.NULL -> null
        else -> value
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            // Robolectric prints a line of matching receivers for each broadcast sent: leave them out.
            val err = System.err
            // System.err is replaced by a stream that buffers each line and passes it on unless it
            // contains "Matching wrappers"; a last line without a newline is never passed on.
            System.setErr(PrintStream(object : OutputStream() {
                val line = ByteArrayOutputStream()

                override fun write(b: Int) {
                    line.write(b)
                    if (b != '\n'.code) return
                    if (!line.toString().contains("Matching wrappers")) err.print(line.toString())
                    line.reset()
                }
            }, true))
            // JUnitCore runs the single test, run; success gives exit code 0, and any failure
            // gives 1 after its trace is printed.
            val result = JUnitCore.runClasses(AppHost::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
