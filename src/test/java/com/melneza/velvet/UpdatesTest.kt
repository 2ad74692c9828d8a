package com.melneza.velvet

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

/** Update checks from MainActivity against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val server = Host.serve()
    private val updates = UpdateServer().start().also { System.setProperty("velvet.updates", it.origin) }

    @After fun stop() { server.stop(); updates.stop() }

    @Test
    fun manualCheckSaysUpToDateWhenNoHigherVersionExists() {
        updates.release = UpdateServer.Release(3, "1.0.3", ByteArray(16))
        val activity = Host.openAccount()
        Host.tap(activity, "Vérifier")
        assertTrue(Host.toasted("Velvet est à jour."))
    }

    /** Instrumented, the app reads the time from Robolectric's clock, which the test moves on an hour. */
    @Test @Config(instrumentedPackages = ["com.melneza.velvet"])
    fun automaticCheckRunsOnResumeAtMostOnceAnHour() {
        val controller = Host.start()
        assertTrue(Host.until { updates.lookups == 1 })
        controller.pause().resume()
        Host.until(500) { false }
        assertEquals(1, updates.lookups)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(61))
        controller.pause().resume()
        assertTrue(Host.until { updates.lookups == 2 })
    }

    /** The prompt, the install permission's round trip and the download; a file that is no APK is refused after its SHA-256 matched. */
    @Test
    fun higherVersionPromptsAndTheDownloadIsCheckedBeforeInstalling() {
        updates.release = UpdateServer.Release(4, "1.0.4", "pas un APK".toByteArray())
        val controller = Host.start()
        val activity = controller.get()
        assertTrue(Host.shows(activity, "Installer"))
        Host.tap(activity, "Installer")
        Host.until(300) { false }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(activity).nextStartedActivity.action)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        assertTrue(Host.toasted("Fichier Android invalide."))
    }

    @Test
    fun installerConfirmationGoesToTheForegroundActivity() {
        val activity = Host.start().get()
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        UpdateReceiver().onReceive(activity, Intent()
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
            .putExtra(Intent.EXTRA_INTENT, confirm))
        assertEquals(confirm.action, shadowOf(activity).nextStartedActivity?.action)
    }
}
