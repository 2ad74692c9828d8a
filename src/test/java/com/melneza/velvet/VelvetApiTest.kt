package com.melneza.velvet

import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that the jobs rest on: expired sessions, the CSRF token, the chat query string. */
@RunWith(RobolectricTestRunner::class)
class VelvetApiTest {
    private val server = Host.serve()
    private val api = VelvetApi(RuntimeEnvironment.getApplication())

    @After fun stop() = server.stop()

    /**
     * Runs the call and returns the exception it threw as an ApiFailure; a call that does not fail
     * makes the cast itself throw.
     */
    private fun failure(work: suspend () -> Unit): ApiFailure =
        runCatching { runBlocking { work() } }.exceptionOrNull() as ApiFailure

    @Test
    fun redirectToLoginOnAnAuthenticatedCallIsAnExpiredSession() {
        // session() runs without a login, so fetching the profile is redirected, and that redirect
        // surfaces as a 401.
        val error = failure { api.session(); api.json("/api/android/profile") }
        assertEquals(401, error.status)
        assertEquals("Reconnecte-toi à Velvet.", error.message)
    }

    @Test
    fun postWithoutTheTokenIsRefusedWithTheServerText() {
        // The login form is posted without authentication, so no token is sent and the server's
        // own refusal text becomes the message.
        val error = failure { api.form("/api/android/login", mapOf("username" to "lea", "password" to "velours-lea"), authenticated = false) }
        assertEquals(403, error.status)
        assertEquals("Jeton de sécurité invalide. Recharge la page.", error.message)
    }

    @Test
    fun chatSinceARevisionGivesOnlyWhatCameAfter() = runBlocking {
        api.login("lea", "velours-lea")
        val peer = Peer(server.origin, "noah", "velours-noah")
        peer.say("avant")
        // The revision is taken after "avant" and before "après", so fetching from it must return
        // only "après".
        val revision = api.chat()!!.getString("revision")
        peer.say("après")
        val texts = { value: org.json.JSONObject? -> value!!.getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it).optString("text") } } }
        assertEquals(listOf("après"), texts(api.chat(revision)))
        assertEquals(listOf("avant", "après"), texts(api.chat()))
    }
}
