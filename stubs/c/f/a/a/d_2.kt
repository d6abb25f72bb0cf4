// Stand-in for the VK sign-in SDK's entry point (a sign-in service, not rebuilt here). There is no VK:
// the login is an activity started for result under this stand-in's own request code, and that result,
// when OK with an access_token in its data, is the sign-in; anything else is a failure.
package c.f.a.a

import android.app.Activity
import android.content.Intent
import c.f.a.a.p.a_2
import c.f.a.a.p.b_2
import c.f.a.a.p.f_2

object d_2 {
    private const val REQUEST_CODE = 0x5641
    private const val LOGIN_FAILED = 1

    @JvmStatic
    fun a(activity: Activity, scopes: List<f_2>) {
        val intent = Intent("c.f.a.a.LOGIN").putExtra("scope", scopes.joinToString(",") { it.name.lowercase() })
        activity.startActivityForResult(intent, REQUEST_CODE)
    }

    @JvmStatic
    fun a(requestCode: Int, resultCode: Int, data: Intent, callback: b_2): Boolean {
        if (requestCode != REQUEST_CODE) return false
        val token = data.getStringExtra("access_token")
        if (resultCode == Activity.RESULT_OK && token != null) callback.a(a_2(token)) else callback.a(LOGIN_FAILED)
        return true
    }
}
