/*
 * Wraps one OkHttp client bound to a single fixed origin, keeping session cookies in the jar and a
 * CSRF token in memory between calls. The public helpers build bodies and query strings, then pass
 * them to json or request. request resolves the path against the origin, adds headers and turns
 * failed statuses into ApiFailure. execute adapts OkHttp's asynchronous callback into a
 * cancellable suspend call. The token is refreshed only by session() and is sent on every non-GET
 * request, so session() must run before any state-changing call; logout and clearSession reset the
 * token and the cookies together.
 */
package com.melneza.velvet

import android.content.Context
import android.os.Build
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject

class VelvetApi(context: Context) {
    val origin = System.getProperty("velvet.origin", "https://snaps.example").toHttpUrl()
    private val jar = SessionCookies(context.applicationContext, origin)
    /**
     * Redirects are not followed, so a 303 reaches request() and can be told apart from an expired
     * login.
     */
    private val http = OkHttpClient.Builder()
        .cookieJar(jar)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    /**
     * Stays empty until session() has run; writes from one coroutine are read by requests on IO
     * threads.
     */
    @Volatile private var csrf = ""

    suspend fun session(): Session? {
        val value = json("/api/android/session", authenticated = false)
        // The token is stored before the authenticated check, so an anonymous session still yields
        // the token that the login POST needs.
        csrf = value.getString("csrf")
        if (!value.optBoolean("authenticated")) return null
        return Session(value.getString("username"), value.optString("peer"), value.optBoolean("passkeys"))
    }

    suspend fun login(username: String, password: String): Session {
        // The first session() call only fetches the CSRF token; the second one reads the outcome,
        // because a 303 from login is returned without being checked.
        session()
        form("/api/android/login", mapOf("username" to username, "password" to password), authenticated = false)
        return session() ?: throw ApiFailure(401, "Session introuvable.")
    }

    suspend fun logout() {
        // The finally block wipes cookies and the token even when the server call throws.
        try { form("/logout", emptyMap(), authenticated = false) } finally { jar.clear(); csrf = "" }
    }
    fun clearSession() { jar.clear(); csrf = "" }

    suspend fun form(path: String, fields: Map<String, String>, authenticated: Boolean = true): JSONObject {
        val body = FormBody.Builder().apply { fields.forEach { (k, v) -> add(k, v) } }.build()
        return json(path, "POST", body, authenticated)
    }

    suspend fun post(path: String, data: JSONObject = JSONObject(), method: String = "POST", authenticated: Boolean = true): JSONObject {
        val body = data.toString().toRequestBody("application/json".toMediaType())
        return json(path, method, body, authenticated)
    }

    suspend fun chat(revision: String? = null, badgeOnly: Boolean = false): JSONObject? {
        // Revision "r1" with badgeOnly true gives "since=<encoded r1>&badge=1"; with neither
        // argument the request goes to plain /chat.
        val query = listOfNotNull(revision?.let { "since=${UriPart.encode(it)}" }, if (badgeOnly) "badge=1" else null).joinToString("&")
        val value = json(if (query.isEmpty()) "/chat" else "/chat?$query")
        // A 2xx body without "items" yields null. So does a 303 or a 204–299 status, because json
        // turns those into an empty object.
        return if (value.has("items")) value else null
    }

    suspend fun upload(media: MediaFile) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("media", media.file.name, media.file.asRequestBody(media.mime.toMediaType()))
            .build()
        // Each upload gets a fresh random batch id; the unused response is closed to release its
        // connection.
        request("/snaps", "POST", body, headers = mapOf("X-Velvet-Upload-Batch" to UUID.randomUUID().toString())).close()
    }

    suspend fun voice(file: File, reply: ChatRef?) {
        val suffix = reply?.let { "?reply_type=${UriPart.encode(it.type)}&reply_id=${UriPart.encode(it.id)}" }.orEmpty()
        request("/chat$suffix", "POST", file.asRequestBody("audio/mp4".toMediaType())).close()
    }

    suspend fun receive(path: String, output: File, open: Boolean): MediaFile = withContext(Dispatchers.IO) {
        // Any failure, including the format check, deletes the partly written output before it is
        // rethrown.
        try {
            // Opening sends a POST with an empty body, because OkHttp rejects a POST that has no
            // body.
            request(path, if (open) "POST" else "GET", if (open) ByteArray(0).toRequestBody() else null).use { response ->
                val mime = response.header("Content-Type").orEmpty().substringBefore(';')
                // Parameters such as "; charset" are removed first, so "video/mp4; codecs=x"
                // passes the check while "text/html" fails.
                if (!mime.startsWith("image/") && !mime.startsWith("video/") && !mime.startsWith("audio/")) {
                    throw IOException("Format de média invalide.")
                }
                response.body?.byteStream()?.use { input -> FileOutputStream(output).use { input.copyTo(it) } }
                MediaFile(output, mime)
            }
        } catch (error: Exception) { output.delete(); throw error }
    }

    suspend fun json(
        path: String,
        method: String = "GET",
        body: okhttp3.RequestBody? = null,
        authenticated: Boolean = true,
    ): JSONObject = withContext(Dispatchers.IO) {
        request(path, method, body, authenticated).use { response ->
            if (response.code !in 200..203) return@withContext JSONObject()
            val text = response.body?.string().orEmpty()
            if (text.isBlank()) JSONObject() else JSONObject(text)
        }
    }

    private suspend fun request(
        path: String,
        method: String,
        body: okhttp3.RequestBody?,
        authenticated: Boolean = true,
        headers: Map<String, String> = emptyMap(),
    ): Response = withContext(Dispatchers.IO) {
        // Only paths that stay on the configured origin are allowed.
        val url = origin.resolve(path)?.takeIf { it.host == origin.host && it.port == origin.port && it.scheme == origin.scheme }
            ?: throw IOException("Adresse invalide.")
        val request = Request.Builder().url(url).method(method, body)
            .header("Accept", "application/json")
            .header("User-Agent", "Velvet/1.0.3 (Android ${Build.VERSION.RELEASE}; ${Build.MODEL})")
        // The token is added to every non-GET call, including unauthenticated ones such as login
        // and logout.
        if (method != "GET") request.header("X-CSRF-Token", csrf)
        // Caller headers are applied last, so they replace a default header with the same name.
        headers.forEach { (name, value) -> request.header(name, value) }
        val response = execute(request.build())
        // A redirect to the login page on an authenticated call means the session expired.
        if (response.isSuccessful || (response.code == 303 && (!authenticated || response.header("Location") != "/login"))) return@withContext response
        // A failing response is read for its message and then always closed before the exception
        // leaves.
        response.use {
            // A 303 that reaches this point on an authenticated call points to /login, so it is
            // reported as 401.
            val status = if (it.code == 303) 401 else it.code
            // The server's "error" text is preferred; an unparsable or blank body falls back to a
            // message chosen by status.
            val message = runCatching { JSONObject(it.body?.string().orEmpty()).optString("error") }.getOrNull()
                ?.takeIf(String::isNotBlank) ?: when (status) {
                    401 -> "Reconnecte-toi à Velvet."
                    410 -> "Ce snap n’est plus disponible."
                    413 -> "Ce fichier dépasse la limite de 20 Mo."
                    else -> "Impossible de terminer cette action."
                }
            throw ApiFailure(status, message)
        }
    }

    private suspend fun execute(request: Request): Response = suspendCancellableCoroutine { continuation ->
        val call = http.newCall(request)
        // Cancelling the coroutine also cancels the HTTP call, so no response arrives after the
        // caller has gone.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, error: IOException) {
                continuation.resumeWithException(error)
            }

            override fun onResponse(call: Call, response: Response) {
                // If the coroutine was cancelled just as the response came back, the handler
                // closes the unread response.
                continuation.resume(response) { _, unread, _ -> unread.close() }
            }
        })
    }
}
