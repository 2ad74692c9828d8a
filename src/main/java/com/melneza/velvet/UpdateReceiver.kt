/*
 * Receives PackageInstaller's result for an update session; when the installer needs the user's
 * confirmation, its intent goes to the foreground activity that Updates registered.
 */
package com.melneza.velvet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

class UpdateReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE) != PackageInstaller.STATUS_PENDING_USER_ACTION) return
        @Suppress("DEPRECATION")
        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
        foreground?.invoke(confirm)
    }

    companion object {
        @Volatile private var foreground: ((Intent) -> Unit)? = null

        fun setForeground(handler: ((Intent) -> Unit)?) {
            foreground = handler
        }
    }
}
