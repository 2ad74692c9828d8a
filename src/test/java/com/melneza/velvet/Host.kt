package com.melneza.velvet

import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import java.time.Duration
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.VelvetServer

/** Robolectric as the app's host: starts MainActivity and lets its main thread run. */
object Host {
    fun start(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    /** Runs the main looper, its clock going with real time, until condition holds (the app's work runs on other threads meanwhile). */
    fun until(timeoutMs: Long = 10_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (condition()) return true
            Thread.sleep(20)
        }
        return false
    }

    /** The texts that the screen shows, in layout order. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString().orEmpty() }).filter(String::isNotBlank)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun texts(activity: MainActivity) = texts(activity.window.decorView)

    /** The server stand-in on a free port, with the app pointed at it. */
    fun serve(): VelvetServer = VelvetServer().start().also { System.setProperty("velvet.origin", it.origin) }

    /** Starts the app and signs in through its login screen. */
    fun signIn(name: String = "lea", password: String = "velours-$name"): MainActivity {
        val activity = start().get()
        type(activity, "Identifiant", name)
        type(activity, "Mot de passe", password)
        tap(activity, "Se connecter")
        assertTrue("${activity.screen} ${ShadowToast.getTextOfLatestToast()}", until { activity.screen == Screen.CAMERA })
        return activity
    }

    /** The shown view whose text, hint or description is label: in the open dialog first, then on the screen. */
    fun find(activity: MainActivity, label: String): View? =
        listOfNotNull(ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView, activity.window.decorView)
            .firstNotNullOfOrNull { find(it, label) }

    private fun find(view: View, label: String): View? = when {
        !view.isShown -> null
        view.contentDescription?.toString() == label || (view as? TextView)?.let { it.text.toString() == label || it.hint?.toString() == label } == true -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), label) }
        else -> null
    }

    private fun waitFor(activity: MainActivity, label: String): View {
        assertTrue("no \"$label\" in ${texts(activity)}", until { find(activity, label) != null })
        return find(activity, label)!!
    }

    fun tap(activity: MainActivity, label: String) { waitFor(activity, label).performClick() }

    /** Long-presses the bubble that holds label, which opens the message's actions. */
    fun press(activity: MainActivity, label: String) { (waitFor(activity, label).parent as View).performLongClick() }

    fun type(activity: MainActivity, hint: String, text: String) = (waitFor(activity, hint) as EditText).setText(text)

    fun shows(activity: MainActivity, label: String) = until { find(activity, label) != null }

    fun toasted(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    /** Answers the permission request that the app made last, as the user would. */
    fun allow(activity: MainActivity, permission: String) {
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(permission), request.requestedPermissions.toList())
        shadowOf(activity.application).grantPermissions(permission)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    /** Signs in and opens the account screen from the chat. */
    fun openAccount(): MainActivity {
        val activity = signIn()
        tap(activity, "Messagerie")
        tap(activity, "Mon compte")
        assertTrue(shows(activity, "Cet appareil"))
        return activity
    }
}
