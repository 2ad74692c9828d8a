/*
 * The cookie jar of VelvetApi: keeps the origin's cookies in memory and in the app's private
 * preferences, so a session survives a restart; clear() forgets them all.
 */
package com.melneza.velvet

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class SessionCookies(context: Context, private val origin: HttpUrl) : CookieJar {
    private val store = context.getSharedPreferences("velvet_cookies", Context.MODE_PRIVATE)
    private val cookies = mutableMapOf<String, Cookie>()

    init {
        store.all.values.mapNotNull { (it as? String)?.let { text -> Cookie.parse(origin, text) } }
            .forEach { cookies[it.name] = it }
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val edit = store.edit()
        for (cookie in cookies) {
            if (cookie.expiresAt < System.currentTimeMillis()) {
                this.cookies.remove(cookie.name)
                edit.remove(cookie.name)
            } else {
                this.cookies[cookie.name] = cookie
                edit.putString(cookie.name, cookie.toString())
            }
        }
        edit.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        cookies.values.removeAll { it.expiresAt < System.currentTimeMillis() }
        return cookies.values.filter { it.matches(url) }
    }

    @Synchronized
    fun clear() {
        cookies.clear()
        store.edit().clear().apply()
    }
}
