package com.melneza.velvet

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account screen's profile, password and sessions, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val server = Host.serve()

    @After fun stop() = server.stop()

    private fun signedIn(peer: Peer) = JSONObject(peer.call("GET", "/api/android/session")).optBoolean("authenticated")

    private fun changePassword(activity: MainActivity, current: String, new: String) {
        Host.tap(activity, "Modifier")
        Host.type(activity, "Mot de passe actuel", current)
        Host.type(activity, "Nouveau mot de passe", new)
        Host.type(activity, "Confirmation", new)
        Host.tap(activity, "Valider")
    }

    @Test
    fun changePasswordChecksTheCurrentOne() {
        val activity = Host.openAccount()
        changePassword(activity, "faux", "velours-neuf")
        assertTrue(Host.toasted("Mot de passe actuel incorrect."))
        changePassword(activity, "velours-lea", "velours-neuf")
        assertTrue(Host.toasted("Mot de passe mis à jour."))
        assertTrue(signedIn(Peer(server.origin, "lea", "velours-neuf")))
    }

    @Test
    fun revokeOneSessionThenAllOthers() {
        val activity = Host.signIn()
        val phone = Peer(server.origin, "lea", "velours-lea")
        val laptop = Peer(server.origin, "lea", "velours-lea")
        Host.tap(activity, "Messagerie")
        Host.tap(activity, "Mon compte")
        Host.tap(activity, "Déconnecter")
        assertTrue(Host.until { !signedIn(phone) })
        assertTrue(signedIn(laptop))
        Host.tap(activity, "Déconnecter tous les autres appareils")
        assertTrue(Host.until { !signedIn(laptop) && Host.find(activity, "Déconnecter tous les autres appareils") == null })
        assertTrue(Host.shows(activity, "Cet appareil"))
    }
}
