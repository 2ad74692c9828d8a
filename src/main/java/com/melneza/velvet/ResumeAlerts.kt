/*
 * After a reboot or an app update, restarts the notification service if native alerts were turned
 * on; other broadcasts are ignored and a failed start is swallowed.
 */
package com.melneza.velvet

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ResumeAlerts : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val starts = intent.action == Intent.ACTION_BOOT_COMPLETED
            || intent.action == Intent.ACTION_MY_PACKAGE_REPLACED
        if (!starts) return
        val enabled = context
            .getSharedPreferences("velvet_preferences", Context.MODE_PRIVATE)
            .getBoolean("nativeAlerts", false)
        if (enabled) runCatching { NotificationService.start(context) }
    }
}
