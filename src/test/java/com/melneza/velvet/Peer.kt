/*
 * Acts as the second user through the server's own Android API with its own HTTP client.
 * Construction fetches a CSRF token, logs in with a form post, then fetches the token again; every
 * later non-GET call sends the current token in a header. The cookie jar keeps the session cookie
 * between calls.
 */
package com.melneza.velvet

import okhttp3.FormBody
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** The other user, signed in through the server's own API with a client of its own. */
class Peer(private val origin: String, name: String, password: String) {
    /**
     * Redirects are not followed, so a redirect answer comes back as is rather than being chased
     * to another page.
     */
    private val http = OkHttpClient.Builder().cookieJar(Jar()).followRedirects(false).build()
    private var csrf = ""

    private class Jar : CookieJar {
        val cookies = mutableMapOf<String, Cookie>()
        /**
         * Cookies are stored by name alone, so a newer cookie with the same name replaces the
         * older one, whatever its domain or path.
         */
        override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) = cookies.forEach { this.cookies[it.name] = it }
        /**
         * Only cookies whose expiry is still in the future are sent.
         */
        override fun loadForRequest(url: HttpUrl) = cookies.values.filter { it.expiresAt > System.currentTimeMillis() }
    }

    init {
        csrf = JSONObject(call("GET", "/api/android/session")).getString("csrf")
        // The login post carries the token fetched while signed out; the token is then read again
        // so that later calls use the one given for the signed-in session.
        call("POST", "/api/android/login", FormBody.Builder().add("username", name).add("password", password).build())
        csrf = JSONObject(call("GET", "/api/android/session")).getString("csrf")
    }

    fun say(text: String) = call("POST", "/chat", JSONObject().put("text", text).toString().toRequestBody("application/json".toMediaType()))

    fun call(method: String, path: String, body: RequestBody? = null): String {
        // OkHttp refuses a POST with no body, so any non-GET call without one gets an empty body.
        val request = Request.Builder().url(origin + path).method(method, body ?: if (method == "GET") null else ByteArray(0).toRequestBody())
        if (method != "GET") request.header("X-CSRF-Token", csrf)
        // Returns the response body as text, or an empty string when there is none.
        return http.newCall(request.build()).execute().use { it.body?.string().orEmpty() }
    }
}
