package com.melneza.velvet

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

/** The chat thread and text messages, from MainActivity against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class ChatTest {
    private val server = Host.serve()
    private val peer = Peer(server.origin, "noah", "velours-noah")

    @After fun stop() = server.stop()

    private fun openChat(): MainActivity {
        MainActivity.CHAT_POLL_MS = 200
        val activity = Host.signIn()
        Host.tap(activity, "Messagerie")
        assertTrue(Host.shows(activity, "Aucun message dans les dernières 24 heures."))
        return activity
    }

    private fun send(activity: MainActivity, text: String) {
        Host.type(activity, "Écrire un message…", text)
        Host.tap(activity, "Envoyer le message")
        assertTrue(Host.until { (Host.find(activity, "Écrire un message…") as android.widget.EditText).text.isEmpty() })
        assertTrue(Host.shows(activity, text))
    }

    @Test
    fun peerMessageAppearsWithoutATap() {
        val activity = openChat()
        peer.say("Tu es là ?")
        assertTrue(Host.shows(activity, "Tu es là ?"))
    }

    @Test
    fun sendReplyEditAndDeleteOwnMessages() {
        val activity = openChat()
        peer.say("Ce soir ?")
        send(activity, "Oui")
        Host.press(activity, "Ce soir ?")
        Host.tap(activity, "Répondre")
        assertTrue(Host.shows(activity, "Répondre à · Ce soir ?"))
        send(activity, "À 20 h")
        assertTrue(peer.call("GET", "/chat").contains("\"reply_to\":{\"type\":\"message\""))
        Host.press(activity, "Oui")
        Host.tap(activity, "Modifier")
        send(activity, "Oui, bien sûr")
        assertFalse(Host.shows(activity, "Oui"))
        Host.press(activity, "Oui, bien sûr")
        Host.tap(activity, "Supprimer")
        Host.tap(activity, "Supprimer")
        assertTrue(Host.shows(activity, "Message supprimé"))
        assertFalse(Host.find(activity, "Oui, bien sûr") != null)
    }

    @Test
    fun reactAndTakeItBack() {
        val activity = openChat()
        peer.say("Regarde")
        Host.press(activity, "Regarde")
        Host.tap(activity, "🔥")
        assertTrue(Host.shows(activity, "🔥"))
        Host.press(activity, "Regarde")
        Host.tap(activity, "🔥")
        assertTrue(Host.until { ShadowDialog.getLatestDialog()?.isShowing != true && Host.find(activity, "🔥") == null })
    }

    @Test
    fun peerMessageCannotBeEdited() {
        val activity = openChat()
        peer.say("À moi")
        Host.press(activity, "À moi")
        assertTrue(Host.shows(activity, "Répondre"))
        assertNull(Host.find(activity, "Modifier"))
        assertNull(Host.find(activity, "Supprimer"))
        assertEquals(Screen.CHAT, activity.screen)
    }
}
