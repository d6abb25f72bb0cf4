// Stand-in for the OK sign-in SDK's auth type.
package ru.ok.android.sdk.k

enum class a_2 { ANY }
