package com.melneza.velvet

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The README's start: MainActivity in its host, printing what its first screen shows. */
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test
    fun start() {
        val activity = Host.start().get()
        Host.until { activity.screen != Screen.LOGIN || Host.texts(activity).any { it == "Se connecter" } }
        Host.texts(activity).forEach(::println)
        ShadowToast.getTextOfLatestToast()?.let { println("[toast] $it") }
    }
}
