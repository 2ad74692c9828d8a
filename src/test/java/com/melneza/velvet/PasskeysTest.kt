package com.melneza.velvet

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Passkeys from MainActivity, through the phone's passkey provider stand-in and the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class PasskeysTest {
    private val server = Host.serve()

    @After fun stop() = server.stop()

    /**
     * Opens the add dialog, fills in the device name and the current password, then confirms.
     */
    private fun add(activity: MainActivity, name: String, password: String) {
        Host.tap(activity, "Ajouter")
        Host.type(activity, "Nom de l’appareil", name)
        Host.type(activity, "Mot de passe actuel", password)
        Host.tap(activity, "Valider")
    }

    @Test
    fun addChecksThePasswordThenListsAndDeletes() {
        val activity = Host.openAccount()
        add(activity, "Pixel", "faux")
        assertTrue(Host.toasted("Mot de passe actuel incorrect."))
        add(activity, "Pixel", "velours-lea")
        assertTrue(Host.shows(activity, "Pixel"))
        // The server keeps the name given in the dialog as the credential's FriendlyName on the
        // first user's record.
        assertEquals("Pixel", server.users[0].credentials.single().getString("FriendlyName"))
        Host.tap(activity, "Supprimer")
        Host.type(activity, "Mot de passe actuel", "velours-lea")
        Host.tap(activity, "Valider")
        assertTrue(Host.shows(activity, "Aucune passkey enregistrée."))
        // Deleting the passkey also empties the user's key list on the server, not just the list
        // on screen.
        assertTrue(server.users[0].keys.isEmpty())
    }

    @Test
    fun signInWithTheAddedPasskey() {
        val activity = Host.openAccount()
        add(activity, "Pixel", "velours-lea")
        assertTrue(Host.shows(activity, "Pixel"))
        Host.tap(activity, "Se déconnecter")
        Host.tap(activity, "Se connecter avec une passkey")
        assertTrue(Host.until { activity.screen == Screen.CAMERA })
        // Sign-in through the passkey sets a session for lea, the user who registered it.
        assertEquals("lea", activity.session?.username)
    }

    @Test
    fun noPasskeyOnThePhoneFailsWithTheAppMessage() {
        val activity = Host.start().get()
        Host.tap(activity, "Se connecter avec une passkey")
        assertTrue(Host.toasted("Connexion impossible."))
        assertEquals(Screen.LOGIN, activity.screen)
    }
}
