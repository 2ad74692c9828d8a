/*
 * Checks that a freshly started MainActivity, with no signed-in session, settles on the login
 * screen and shows the app title and the username and password field labels.
 */
package com.melneza.velvet

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun startsOnTheLoginScreenWithoutASession() {
        val activity = Host.start().get()
        assertTrue(Host.until { "Se connecter" in Host.texts(activity) })
        assertEquals(Screen.LOGIN, activity.screen)
        assertTrue(Host.texts(activity).containsAll(listOf("Velvet.", "Identifiant", "Mot de passe")))
    }
}
