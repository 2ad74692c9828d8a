/*
 * Checks a remote JSON manifest for a build with a higher version code and, when one exists,
 * notifies, prompts or installs it. An install downloads the APK and verifies its SHA-256, package
 * name, version code and signing certificates before committing it through PackageInstaller. The
 * running flag is shared by check and install, so only one lookup or download runs at a time, and
 * nextCheck limits automatic checks to one per hour. resumed and stopped are meant to follow the
 * activity's lifecycle, and resumed continues an install that was waiting for the unknown-sources
 * permission.
 */
package com.melneza.velvet

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class Updates(private val activity: MainActivity) {
    /**
     * The code is compared with longVersionCode, and sha256 is kept as 64 lowercase hex
     * characters.
     */
    private data class Available(val code: Long, val version: String, val sha256: String)

    /**
     * Redirects are disabled, so a 3xx reply to either request is not followed and fails the
     * isSuccessful check instead.
     */
    private val http = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Epoch milliseconds before which automatic checks are skipped; 0 lets the next automatic
     * check run.
     */
    private var nextCheck = 0L
    private val origin = System.getProperty("velvet.updates", "https://updates.example")
    private var running = false
    private var prompt: AlertDialog? = null
    /**
     * An update waiting for the install permission, consumed once by resumed.
     */
    private var pendingPermission: Available? = null

    fun resumed() {
        UpdateReceiver.setForeground { activity.startActivity(it) }
        // The pending update is cleared before the permission is tested, so if the user returns
        // without granting it, the update is dropped and an automatic check runs instead.
        val available = pendingPermission
        pendingPermission = null
        if (available != null && activity.packageManager.canRequestPackageInstalls()) install(available)
        else check(false)
    }

    fun stopped() = UpdateReceiver.setForeground(null)

    fun check(manual: Boolean) {
        // A lookup or download in progress, or a prompt still on screen, suppresses any new check,
        // manual or not.
        if (running || prompt?.isShowing == true) return
        if (!manual && System.currentTimeMillis() < nextCheck) return
        running = true
        activity.operation(::lookup, {
            running = false
            if (manual) activity.notify("Impossible de vérifier les mises à jour.")
        }) { available ->
            running = false
            // 3_600_000 ms is one hour, so a check finishing at t=1000 blocks automatic checks
            // until t=3_601_000; a failed lookup leaves nextCheck unchanged, so the next resume
            // retries.
            nextCheck = System.currentTimeMillis() + 3_600_000
            when {
                available == null -> if (manual) activity.notify("Velvet est à jour.")
                !activity.canPresentUpdate() -> {
                    // Check again on the next resume
                    nextCheck = 0
                    activity.notify("Une mise à jour Velvet est disponible.")
                }
                // Installs without asking only when automaticUpdates is enabled and the install
                // permission is already granted; otherwise the dialog asks first.
                activity.settings.getBoolean("automaticUpdates", false) && activity.packageManager.canRequestPackageInstalls() -> install(available)
                else -> prompt = AlertDialog.Builder(activity)
                    .setTitle("Velvet ${available.version} disponible")
                    .setMessage("La nouvelle version s’installe depuis Velvet.")
                    .setNegativeButton("Plus tard", null)
                    .setPositiveButton("Installer") { _, _ -> install(available) }
                    .show()
            }
        }
    }

    /**
     * Returns null when the manifest is absent (404) or not newer than the installed build; any
     * other unsuccessful reply, a missing JSON key or a malformed hash throws into the failure
     * callback.
     */
    private suspend fun lookup(): Available? = withContext(Dispatchers.IO) {
        val installed = activity.packageManager.getPackageInfo(activity.packageName, 0).longVersionCode
        val request = Request.Builder().url("$origin/android/latest.json").build()
        http.newCall(request).execute().use { response ->
            if (response.code == 404) return@withContext null
            if (!response.isSuccessful) throw IOException("Vérification indisponible.")
            // A missing body becomes an empty string, which JSONObject rejects with an exception.
            val json = JSONObject(response.body?.string().orEmpty())
            val code = json.getLong("version_code")
            // With installed code 41, a manifest code of 41 yields null and 42 yields an
            // Available.
            if (code <= installed) return@withContext null
            val sha256 = json.getString("sha256").lowercase()
            // Lowercasing first lets the value match the lowercase hex built from the downloaded
            // bytes.
            if (!sha256.matches(Regex("[a-f0-9]{64}"))) throw IOException("Signature de fichier invalide.")
            Available(code, json.getString("version_name"), sha256)
        }
    }

    private fun install(update: Available) {
        if (running) return
        if (!activity.packageManager.canRequestPackageInstalls()) {
            // Resumed after the user grants the permission
            pendingPermission = update
            // This opens the per-app unknown-sources screen, and resumed picks up
            // pendingPermission when the activity returns.
            activity.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}")))
            return
        }
        running = true
        activity.notify("Téléchargement de la mise à jour…")
        // The exception message is shown on failure, so the IOException texts thrown during
        // download and verification reach the user.
        activity.operation({ downloadAndInstall(update) }, {
            running = false
            activity.notify(it.message ?: "Impossible d’installer la mise à jour.")
        }) { running = false }
    }

    private suspend fun downloadAndInstall(update: Available) = withContext(Dispatchers.IO) {
        // The temporary file lives in the cache directory and is deleted in the finally block,
        // whether the install succeeds or fails.
        val file = File.createTempFile("velvet-update-", ".apk", activity.cacheDir)
        try {
            val digest = MessageDigest.getInstance("SHA-256")
            http.newCall(Request.Builder().url("$origin/android/velvet.apk").build()).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Mise à jour indisponible.")
                val body = response.body?.byteStream() ?: throw IOException("Fichier indisponible.")
                body.use { input ->
                    file.outputStream().use { output ->
                        val buffer = ByteArray(65_536)
                        // Bytes are counted across reads, so the 48 MiB cap (50_331_648 bytes)
                        // stops an oversized body before it is fully written.
                        var received = 0L
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            received += read
                            if (received > 48L * 1024 * 1024) throw IOException("Fichier de mise à jour trop volumineux.")
                            digest.update(buffer, 0, read)
                            output.write(buffer, 0, read)
                        }
                    }
                }
            }
            // Each digest byte becomes two lowercase hex digits, giving a 64-character string that
            // is compared with the manifest value.
            if (digest.digest().joinToString("") { "%02x".format(it) } != update.sha256) throw IOException("Le fichier de mise à jour est incomplet.")

            // The downloaded package must be a newer build of this app signed with the same certificates
            val packageManager = activity.packageManager
            val installed = packageManager.getPackageInfo(activity.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val candidate = packageManager.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
                ?: throw IOException("Fichier Android invalide.")
            // Sets compare signers regardless of order; requiring a non-empty installed set stops
            // two missing signing infos from counting as a match.
            val installedSigners = installed.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            val candidateSigners = candidate.signingInfo?.apkContentsSigners?.toSet().orEmpty()
            // The archive must carry this package name and exactly the announced version code, and
            // it must still be newer than the installed build when checked here.
            val identity = candidate.packageName == activity.packageName &&
                candidate.longVersionCode == update.code &&
                candidate.longVersionCode > installed.longVersionCode
            if (!identity || installedSigners.isEmpty() || candidateSigners != installedSigners) {
                throw IOException("La signature de la mise à jour ne correspond pas à Velvet.")
            }

            val installer = packageManager.packageInstaller
            val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(activity.packageName)
                setSize(file.length())
                // On API 31 and later, the session asks to proceed without a confirmation prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sessionId = installer.createSession(parameters)
            try {
                installer.openSession(sessionId).use { session ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        FileInputStream(file).use { it.copyTo(output) }
                        session.fsync(output)
                    }
                    // The install result is delivered to UpdateReceiver
                    val callback = PendingIntent.getBroadcast(
                        activity,
                        sessionId,
                        Intent(activity, UpdateReceiver::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE
                    ).intentSender
                    // Using sessionId as the request code keeps a separate PendingIntent per
                    // session, and FLAG_MUTABLE lets the installer add its status extras.
                    session.commit(callback)
                }
            } catch (error: Exception) {
                // A failure while writing or committing abandons the session, then rethrows the
                // error so it reaches the failure callback.
                installer.abandonSession(sessionId)
                throw error
            }
        } finally {
            file.delete()
        }
    }
}
