/*
 * Bridges the Flutter UI to native Android work over several method channels under the
 * com.test.birthday prefix: premium state with widget refresh, background scheduler setup, saving
 * a file through the system document picker, and the vk_auth and ok_auth requests. Calls that open
 * another activity answer Dart later. A save request parks its result and data in fields until
 * onActivityResult writes the file under request code 77777. Auth replies are pushed to Dart with
 * invokeMethod on the engine held by App. Each incoming handler answers any method name it does
 * not know with notImplemented.
 */
package com.hb.birthday_reminder

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import c.f.a.a.d_2
import c.f.a.a.p.f_2
import com.hb.birthday_reminder.background.FlutterServiceScheduler
import com.hb.birthday_reminder.background.receivers.ReceiverNotificationCron
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import java.io.BufferedWriter
import java.io.OutputStreamWriter
import org.json.JSONObject
import ru.ok.android.sdk.b_2

class ActivityMain : FlutterFragmentActivity() {
    /**
     * Holds the Dart result of the current save_file call between the picker launch and
     * onActivityResult; it is set back to null once answered, so it is answered at most once.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Text to be written into the picked document; it is cleared only after a successful write.
     */
    private var pendingData: String? = null
    /**
     * Created in configureFlutterEngine and used by the ok_auth handler; onActivityResult obtains
     * its own instance through b_2.j.a instead.
     */
    private lateinit var okSdk: b_2

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        // The cast throws unless the application object is an App; every later App access in this
        // activity relies on the same cast.
        val app = applicationContext as App
        app.initialize()
        app.attachEngine(flutterEngine)

        okSdk = b_2(this, "YOUR_OK_APP_ID", "YOUR_OK_APP_KEY")

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.test.birthday/premium"
        ).setMethodCallHandler { call, result ->
            if (call.method == "set_not_premium") {
                // For set_not_premium the reply is sent before widgets are refreshed, and the
                // refresh runs only if isPremium reads false after the change.
                app.setPremium(false)

                //save cache
                val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                val edit = prefs.edit()
                // The flag is stored from isPremium() rather than a literal, so the cached "prm"
                // value in the "prefs" file matches whatever App reports; apply() writes it
                // asynchronously.
                edit.putBoolean("prm", app.isPremium())
                edit.apply()
                result.success(null)

                if (app.isPremium()) {
                    return@setMethodCallHandler
                } else {
                    app.updateWidgets()
                }
            } else if (call.method == "set_premium") {
                app.setPremium(true)

                //save cache
                val prefs = getSharedPreferences("prefs", Context.MODE_PRIVATE)
                val edit = prefs.edit()
                edit.putBoolean("prm", app.isPremium())
                edit.apply()

                // Unlike set_not_premium, widgets are refreshed here before the reply is sent.
                app.updateWidgets()
                result.success(null)
            } else if (call.method == "refresh_widget") {
                app.updateWidgets()
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.test.birthday/schedulerService"
        ).setMethodCallHandler { call, result ->
            if (call.method == "init") {
                // The argument must arrive as a Long or the cast throws; the handle is saved
                // before the cron is scheduled.
                val rawHandle: Long = call.arguments as Long
                FlutterServiceScheduler().saveCallbackHandle(rawHandle, this)
                ReceiverNotificationCron.schedule(this)
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.test.birthday/savefile"
        ).setMethodCallHandler { call, result ->
            if (call.method == "save_file") {
                // The result is kept rather than answered here and is answered from
                // onActivityResult after the user picks a destination.
                pendingResult = result
                pendingData = call.argument("data")
                val mime = call.argument<String>("mime")
                val name = call.argument<String>("name")
                // The picker is launched only when both mime and name are present.
                if (mime != null && name != null) {
                    startCreateDocument(mime, name)
                }
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.test.birthday/vk_api"
        ).setMethodCallHandler { call, result ->
            if(call.method == "vk_auth") {
                // The reply is sent at once; the outcome reaches Dart later as vk_auth_response
                // from onActivityResult.
                d_2.a(this, listOf(f_2.FRIENDS))
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "com.test.birthday/ok_api"
        ).setMethodCallHandler { call, result ->
            if(call.method == "ok_auth") {
                // As with vk_auth, success here only means the request was started; tokens arrive
                // later as ok_auth_response.
                okSdk.a(
                    this,
                    "okauth://okYOUR_OK_APP_ID",
                    ru.ok.android.sdk.k.a_2.ANY,
                    "VALUABLE_ACCESS",
                    "LONG_ACCESS_TOKEN")
                result.success(null)
            } else {
                result.notImplemented()
            }
        }

        ChannelHandler.registerHandlers(flutterEngine.dartExecutor.binaryMessenger, this)
        ChannelHandler.registerListeners(flutterEngine.dartExecutor.binaryMessenger, this)
        ChannelHandler.registerCallbacks(flutterEngine.dartExecutor.binaryMessenger, this)
    }

    /**
     * Request code 77777 is what onActivityResult matches to route the picked Uri to writeToUri.
     */
    private fun startCreateDocument(mimeType: String, title: String) {
        val i = Intent(Intent.ACTION_CREATE_DOCUMENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = mimeType
        i.putExtra(Intent.EXTRA_TITLE, title)
        startActivityForResult(i, 77777)
    }

    /**
     * Writes pendingData as text through an OutputStreamWriter with the platform default charset,
     * then resolves the pending result with true. Any exception, including a null stream from the
     * resolver hitting the !!, answers with code "ERROR" instead.
     */
    private fun writeToUri(uri: Uri) {
        try {
            val stream = contentResolver.openOutputStream(uri)!!
            BufferedWriter(OutputStreamWriter(stream)).use { buf ->
                buf.write(pendingData)
                buf.flush()
            }
            pendingData = null
            pendingResult?.success(true)
            pendingResult = null
        } catch (ex: Exception) {
            pendingResult?.error("ERROR", "Unable to write", null)
            pendingResult = null
        }
    }

    /**
     * Each result passes through three stages in turn: b_2 handling when sdk.a(requestCode)
     * accepts the code, the save-file branch for 77777, and finally d_2.a with vkAuthCallback,
     * which decides whether super still runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        try {
            val sdk = b_2.j.a(this)
            if(sdk.a(requestCode)) {
                    // The JSON reply's access_token and session_secret_key are forwarded to Dart
                    // as a two-element list; nothing is sent if App has no engine.
                    sdk.a(requestCode, resultCode, data, ru.ok.android.sdk.a_2(this, { _: Context, json: JSONObject ->
                        val app = applicationContext as App
                        if (app.flutterEngine != null) {
                            MethodChannel(
                                app.flutterEngine!!.dartExecutor.binaryMessenger,
                                "com.test.birthday/ok_api"
                            ).invokeMethod(
                                "ok_auth_response",
                                listOf(
                                    json.getString("access_token"),
                                    json.getString("session_secret_key")
                                )
                            )
                        }
                    }))
            }} catch (ex: Exception) { }

        // Both overloads report on the vk_api channel as vk_auth_response: the Int overload sends
        // null and the token overload sends token.a(), so Dart can tell the two paths apart by a
        // null argument.
        val vkAuthCallback = object : c.f.a.a.p.b_2 {
            override fun a(code: Int) {
                val app = applicationContext as App
                if (app.flutterEngine != null) {
                    MethodChannel(
                        app.flutterEngine!!.dartExecutor.binaryMessenger,
                        "com.test.birthday/vk_api"
                    ).invokeMethod(
                        "vk_auth_response",
                        null
                    )
                }
            }

            override fun a(token: c.f.a.a.p.a_2) {
                val app = applicationContext as App
                if (app.flutterEngine != null) {
                    MethodChannel(
                        app.flutterEngine!!.dartExecutor.binaryMessenger,
                        "com.test.birthday/vk_api"
                    ).invokeMethod(
                        "vk_auth_response",
                        token.a()
                    )
                }
            }
        }

        if (requestCode == 77777) {
            try {
            // A non-OK picker result answers with code "CANCELED" and details false; an OK result
            // without a Uri answers with "NO DATA".
            if (resultCode != Activity.RESULT_OK) {
                pendingResult?.error("CANCELED", "User cancelled", false)
                pendingResult = null
            } else {
                val uri = data?.data
                if (uri == null) {
                    pendingResult?.error("NO DATA", "No data", null)
                    pendingResult = null
                } else {
                    writeToUri(uri)
                }
            }
        } catch (e: Exception) {
            // The message, or "file onResult error" when it is null, is reported together with the
            // stack trace joined by newlines.
            ErrorReporter.report(
                this,
                e.message ?: "file onResult error",
                e.stackTrace.joinToString("\n")
            )
        } }

        // super.onActivityResult runs when data is null or when d_2.a returns false for this
        // result.
        if (data == null || !d_2.a(requestCode, resultCode, data,
                vkAuthCallback
            )
        ) {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }
}
