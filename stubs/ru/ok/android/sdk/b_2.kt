// Stand-in for the OK sign-in SDK (a sign-in service, not rebuilt here). There is no OK: the login is an
// activity started for result under this stand-in's own request code; an OK result's extras reach the
// listener as a JSONObject.
package ru.ok.android.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import org.json.JSONObject
import ru.ok.android.sdk.k.a_2 as AuthType

class b_2(context: Context, private val appId: String, private val appKey: String) {
    init {
        instance = this
    }

    fun a(activity: Activity, redirectUri: String, authType: AuthType, vararg scopes: String) {
        val intent = Intent("ru.ok.android.sdk.AUTH")
            .putExtra("client_id", appId)
            .putExtra("redirect_uri", redirectUri)
            .putExtra("auth_type", authType.name)
            .putExtra("scopes", scopes)
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    fun a(requestCode: Int): Boolean = requestCode == REQUEST_CODE

    fun a(requestCode: Int, resultCode: Int, data: Intent?, listener: a_2): Boolean {
        if (!a(requestCode)) return false
        val extras = data?.extras
        if (resultCode == Activity.RESULT_OK && extras != null) {
            val json = JSONObject()
            for (key in extras.keySet()) json.put(key, extras.get(key))
            listener.onSuccess(listener.context, json)
        }
        return true
    }

    companion object j {
        private const val REQUEST_CODE = 0x4F4B
        private var instance: b_2? = null

        fun a(context: Context): b_2 = instance ?: throw IllegalStateException("no OK SDK instance")
    }
}

class a_2(val context: Context, val onSuccess: (Context, JSONObject) -> Unit)
