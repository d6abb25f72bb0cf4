// Stand-ins for the VK sign-in SDK's scope, token and login callback (a sign-in service, not rebuilt here).
package c.f.a.a.p

enum class f_2 { FRIENDS }

class a_2(private val accessToken: String) {
    fun a(): String = accessToken
}

interface b_2 {
    fun a(code: Int)
    fun a(token: a_2)
}
