package com.melneza.velvet

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Start, sign in and sign out, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private val server = Host.serve()

    @After fun stop() = server.stop()


    @Test
    fun signedInStartOpensTheCamera() {
        Host.signIn()
        val again = Host.start().get()
        assertTrue(Host.until { again.screen == Screen.CAMERA })
        // The session read after restart names noah as lea's peer.
        assertEquals("noah", again.session?.peer)
    }

    @Test
    fun wrongPasswordShowsTheServerError() {
        val activity = Host.start().get()
        Host.type(activity, "Identifiant", "lea")
        Host.type(activity, "Mot de passe", "faux")
        Host.tap(activity, "Se connecter")
        assertTrue(Host.toasted("Identifiant ou mot de passe incorrect."))
        assertEquals(Screen.LOGIN, activity.screen)
    }

    @Test
    fun emptyFieldIsRefused() {
        val activity = Host.start().get()
        Host.type(activity, "Identifiant", "lea")
        Host.tap(activity, "Se connecter")
        assertTrue(Host.toasted("Saisis ton identifiant et ton mot de passe."))
        assertEquals(Screen.LOGIN, activity.screen)
    }

    @Test
    fun signOutFromTheAccountScreenStaysSignedOut() {
        val activity = Host.signIn()
        Host.tap(activity, "Messagerie")
        Host.tap(activity, "Mon compte")
        Host.tap(activity, "Se déconnecter")
        assertTrue(Host.until { activity.screen == Screen.LOGIN })
        // A fresh start after signing out must show the login screen again.
        val again = Host.start().get()
        assertTrue(Host.shows(again, "Se connecter"))
        assertEquals(Screen.LOGIN, again.screen)
    }

    @Test
    fun sessionEndedOnTheServerLeadsToLogin() {
        val activity = Host.signIn()
        // lea signs in a second time as a Peer and revokes every other session, which ends the one
        // the activity holds.
        Peer(server.origin, "lea", "velours-lea").call("POST", "/api/android/sessions/revoke-others")
        Host.tap(activity, "Messagerie")
        // The next server call made by opening the chat is what sends the app back to login.
        assertTrue(Host.until { activity.screen == Screen.LOGIN })
        assertTrue(Host.toasted("Reconnecte-toi à Velvet."))
    }
}
