package com.melneza.velvet

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Native alerts: the account screen's switch, the polling service and the restart after boot. */
@RunWith(RobolectricTestRunner::class)
class AlertsTest {
    private val server = Host.serve()
    private val application = RuntimeEnvironment.getApplication()

    @After fun stop() = server.stop()

    private fun notifications() = shadowOf(application.getSystemService(NotificationManager::class.java)).allNotifications

    private fun alert(): String? = notifications()
        .lastOrNull { !it.extras.getString(Notification.EXTRA_TEXT).equals("Alertes actives") }
        ?.let { "${it.extras.getString(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }

    @Test
    fun switchOnAlertsForThePeersMessagesOnlyAndSwitchOffStopsThem() {
        NotificationService.POLL_MS = 200
        val activity = Host.openAccount()
        Host.tap(activity, "Activer sur cet appareil")
        Host.allow(activity, Manifest.permission.POST_NOTIFICATIONS)
        val started = shadowOf(application).nextStartedService
        assertEquals(NotificationService::class.java.name, started.component?.className)
        val service = Robolectric.buildService(NotificationService::class.java, started).create().startCommand(0, 1).get()
        Host.until(800) { false }
        Peer(server.origin, "lea", "velours-lea").say("Depuis mon autre appareil")
        Host.until(800) { false }
        assertNull(alert())
        val peer = Peer(server.origin, "noah", "velours-noah")
        peer.say("Coucou")
        assertTrue(Host.until { alert() == "noah: Coucou" })
        val opens = notifications().last().contentIntent
        assertEquals(MainActivity::class.java.name, shadowOf(opens).savedIntent.component?.className)
        Host.tap(activity, "Désactiver")
        assertEquals(NotificationService::class.java.name, shadowOf(application).nextStoppedService.component?.className)
        assertTrue(Host.until { shadowOf(service).isStoppedBySelf })
        peer.say("Encore là ?")
        Host.until(800) { false }
        assertEquals("noah: Coucou", alert())
    }

    @Test
    fun bootRestartsTheServiceOnlyWhenAlertsAreOn() {
        val settings = application.getSharedPreferences("velvet_preferences", Context.MODE_PRIVATE)
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Host.until(200) { false }
        assertNull(shadowOf(application).nextStartedService)
        settings.edit().putBoolean("nativeAlerts", true).commit()
        application.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(Host.until { shadowOf(application).peekNextStartedService() != null })
        assertEquals(NotificationService::class.java.name, shadowOf(application).nextStartedService.component?.className)
    }
}
