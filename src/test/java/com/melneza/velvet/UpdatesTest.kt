package com.melneza.velvet

import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf
import stubs.UpdateServer

/** Update checks from MainActivity against the update server stand-in. */
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val server = Host.serve()
    private val updates = UpdateServer().start().also { System.setProperty("velvet.updates", it.origin) }

    private val context = RuntimeEnvironment.getApplication()

    /** What the installer reported for each finished session: true when the commit succeeded. */
    private val finished = mutableListOf<Boolean>()

    init {
        context.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished += success }
        })
    }

    /** Robolectric keeps the install permission across tests, so each test ends without it. */
    @After fun stop() { server.stop(); updates.stop(); shadowOf(context.packageManager).setCanRequestPackageInstalls(false) }

    /** The next build that the build made, signed with the app's key (velvet) or another (foreign). */
    private fun apk(name: String) = File(javaClass.getResource("/update/$name.apk")!!.toURI())

    /** The installed app carries velvet.apk's signer, as a release build does, and may install packages. */
    private fun installedAppSignedLikeTheNextBuild() {
        val manager = shadowOf(context.packageManager)
        manager.getInternalMutablePackageInfo(context.packageName).signingInfo =
            context.packageManager.getPackageArchiveInfo(apk("velvet").path, PackageManager.GET_SIGNING_CERTIFICATES)!!.signingInfo
        manager.setCanRequestPackageInstalls(true)
    }

    private fun committed() = Host.until { finished == listOf(true) }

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

    @Test
    fun promptedUpdateIsCheckedAndCommitted() {
        installedAppSignedLikeTheNextBuild()
        updates.release = UpdateServer.Release(4, "1.0.4", apk("velvet").readBytes())
        val activity = Host.start().get()
        Host.tap(activity, "Installer")
        assertTrue(ShadowToast.getTextOfLatestToast(), committed())
    }

    /** The account screen's switch stores automaticUpdates and checks at once; with the permission it installs without the prompt. */
    @Test
    fun automaticInstallSwitchInstallsWithoutThePrompt() {
        installedAppSignedLikeTheNextBuild()
        val activity = Host.openAccount()
        updates.release = UpdateServer.Release(4, "1.0.4", apk("velvet").readBytes())
        Host.tap(activity, "Installer automatiquement")
        assertTrue(ShadowToast.getTextOfLatestToast(), committed())
        assertTrue(activity.settings.getBoolean("automaticUpdates", false))
        assertEquals(null, Host.find(activity, "Installer"))
    }

    /** With automatic install on, each check installs at once: first a digest that the file does not match, then a foreign signer. */
    @Test
    fun wrongDigestAndForeignSignerAreRefused() {
        installedAppSignedLikeTheNextBuild()
        val activity = Host.openAccount()
        updates.release = UpdateServer.Release(4, "1.0.4", apk("velvet").readBytes(), UpdateServer.hex(ByteArray(1)))
        Host.tap(activity, "Installer automatiquement")
        assertTrue(Host.toasted("Le fichier de mise à jour est incomplet."))
        updates.release = UpdateServer.Release(4, "1.0.4", apk("foreign").readBytes())
        Host.tap(activity, "Vérifier")
        assertTrue(Host.toasted("La signature de la mise à jour ne correspond pas à Velvet."))
        assertTrue(context.packageManager.packageInstaller.allSessions.isEmpty())
    }
}
