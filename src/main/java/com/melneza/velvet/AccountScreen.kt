/*
 * Builds the account screen: a header with a back button above a scrollable column of card
 * sections for password, passkeys, connected sessions, notifications and updates. The constructor
 * draws the page once from an empty profile and then loads the profile from the server. `render`
 * always rebuilds the whole page from `profile` and the local settings. Every server action runs
 * through `activity.operation` and calls `reload` on success, which stores the new profile and
 * draws the page again. `ask` shows a dialog of input fields and hands their texts to its callback
 * in the same order as the fields.
 */
package com.melneza.velvet

import android.app.AlertDialog
import android.net.Uri
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class AccountScreen(private val activity: MainActivity) {
    /**
     * `view` is the root handed to the activity; `page` is the only part that `render` clears and
     * rebuilds.
     */
    val view = activity.column().apply { setBackgroundColor(VelvetColor.background) }
    private val page = activity.column().apply { pad(19, 14, 19, 25) }
    /**
     * Starts empty, so the first render shows the static rows and no server lists until `reload`
     * completes.
     */
    private var profile = JSONObject()

    init {
        view.addView(
            activity.row().apply {
                pad(12, 9)
                addView(
                    activity.icon("back", "Retour à la messagerie") { activity.showChat() },
                    LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)),
                )
                addView(activity.display("Mon compte.", 31f))
            },
            LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT),
        )
        view.addView(ScrollView(activity).apply { addView(page) }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        // Rendering before the request finishes gives the screen content right away; `reload`
        // replaces it when the profile arrives.
        render()
        reload()
    }

    private fun reload() = activity.operation({ activity.api.json("/api/android/profile") }) {
        profile = it
        // Redraws only while the view is attached, so a response that arrives after the user has
        // left this screen does not rebuild its views.
        if (view.isAttachedToWindow) render()
    }

    private fun render() {
        // Every call appends all sections again, so the old ones must be removed first or each
        // reload would duplicate them.
        page.removeAllViews()
        page.addView(activity.row().apply {
            addView(activity.icon("user", "", VelvetColor.strong).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(activity.dp(47), activity.dp(47)).apply { marginEnd = activity.dp(11) })
            addView(activity.label(activity.session?.username.orEmpty(), 24f, bold = true), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        page.spacer(10)
        page.addView(activity.button("Se déconnecter") { activity.signOut() })

        section("Connexion") { content ->
            row(content, "Mot de passe", "Session de 6 mois.", "Modifier") { changePassword() }
        }

        section("Passkeys") { content ->
            if (Passkeys.available && activity.session?.passkeys == true) {
                row(content, "Appareils de confiance", "", "Ajouter") {
                    ask("Ajouter une passkey", listOf("Nom de l’appareil" to false, "Mot de passe actuel" to true)) {
                        // it[0] is the device name and it[1] the password, matching the order of
                        // the field list above.
                        activity.operation({ Passkeys(activity).register(it[0], it[1]) }) { reload() }
                    }
                }
            }
            val credentials = profile.optJSONArray("credentials")
            // The empty note covers both an absent array and one with no entries.
            if (credentials == null || credentials.length() == 0) content.note("Aucune passkey enregistrée.")
            if (credentials != null) {
                for (index in 0 until credentials.length()) {
                    val item = credentials.getJSONObject(index)
                    row(content, item.optString("FriendlyName"), item.optString("CreatedAt").displayDate(), "Supprimer") {
                        ask("Supprimer cette passkey", listOf("Mot de passe actuel" to true)) { fields ->
                            activity.operation({
                                // The ID is URL-encoded because it is inserted as a path segment.
                                activity.api.form("/api/android/passkeys/${Uri.encode(item.getString("CredentialID"))}/delete", mapOf("current_password" to fields.single()))
                            }) { reload() }
                        }
                    }
                }
            }
        }

        section("Appareils connectés") { content ->
            val sessions = profile.optJSONArray("sessions")
            if (sessions != null) {
                for (index in 0 until sessions.length()) {
                    val session = sessions.getJSONObject(index)
                    val current = session.optBoolean("IsCurrent")
                    // The current session gets the label "Cet appareil" and a null action, so
                    // `row` draws no revoke button for it.
                    row(content, session.optString("DeviceLabel"), if (current) "Cet appareil" else session.optString("CreatedAt").displayDate(), if (current) null else "Déconnecter") {
                        activity.operation({ activity.api.form("/api/android/sessions/${session.getLong("SessionID")}/revoke", emptyMap()) }) { reload() }
                    }
                }
            }
            // Appears only with more than one session: two sessions show the button, while one or
            // a missing array (counted as 0) do not.
            if ((sessions?.length() ?: 0) > 1) {
                content.spacer(9)
                content.addView(activity.button("Déconnecter tous les autres appareils") {
                    activity.operation({ activity.api.form("/api/android/sessions/revoke-others", emptyMap()) }) { reload() }
                })
            }
        }

        section("Notifications") { content ->
            val enabled = activity.settings.getBoolean("nativeAlerts", false)
            row(content, if (enabled) "Actives" else "Inactives", "", if (enabled) "Désactiver" else "Activer sur cet appareil") {
                // Requests the opposite of the stored state; the callback redraws so that the
                // label and button text follow the new setting.
                activity.notifications(!enabled) { if (view.isAttachedToWindow) render() }
            }
            val devices = profile.optJSONArray("web_notifications")
            if (devices != null) {
                for (index in 0 until devices.length()) {
                    val device = devices.getJSONObject(index)
                    val registered = device.optString("CreatedAt").displayDate()
                    // A date that fails to parse gives an empty detail, which `row` leaves out;
                    // the null action means no button, so the empty click handler is never
                    // reached.
                    row(content, device.optString("DeviceLabel"), if (registered.isEmpty()) "" else "Activé le $registered", null) {}
                }
            }
        }

        section("Mises à jour") { content ->
            val automatic = activity.settings.getBoolean("automaticUpdates", false)
            row(content, "Velvet 1.0.3", if (automatic) "Mises à jour automatiques actives" else "", "Vérifier") {
                activity.checkUpdate(true)
            }
            val toggle = Switch(activity).apply {
                text = "Installer automatiquement"
                setTextColor(VelvetColor.text)
                // Set before the listener is attached, so the initial state neither writes the
                // setting nor starts an update check.
                isChecked = automatic
                setOnCheckedChangeListener { _, checked ->
                    activity.settings.edit().putBoolean("automaticUpdates", checked).apply()
                    if (checked) activity.checkUpdate(true)
                }
            }
            content.addView(toggle, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(48)))
        }
    }

    /**
     * The card is built completely, with a title, a gap and whatever `content` adds, before it is
     * appended to the page.
     */
    private fun section(title: String, content: (LinearLayout) -> Unit) {
        page.spacer(16)
        val card = activity.column().apply {
            pad(15, 15)
            background = activity.shape(VelvetColor.surface, 18, VelvetColor.line)
            addView(activity.label(title, 19f, bold = true))
            spacer(9)
            content(this)
        }
        page.addView(card, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    private fun LinearLayout.note(text: String) {
        addView(activity.label(text, 13f, VelvetColor.muted).also { it.pad(0, 5) })
    }

    /**
     * The text column takes weight 1, so it fills the space the optional action button leaves; a
     * blank detail line is skipped.
     */
    private fun row(content: LinearLayout, title: String, detail: String, action: String?, actionClick: () -> Unit) {
        content.spacer(5)
        content.addView(activity.row().apply {
            addView(activity.column().apply {
                addView(activity.label(title, 14f, bold = true))
                if (detail.isNotBlank()) addView(activity.label(detail, 12f, VelvetColor.muted).also { it.pad(0, 5) })
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            if (action != null) addView(activity.button(action) { actionClick() })
        }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * Field order fixes the positions: it[0] current, it[1] new, it[2] confirmation; all three are
     * password inputs.
     */
    private fun changePassword() = ask("Changer le mot de passe", listOf("Mot de passe actuel" to true, "Nouveau mot de passe" to true, "Confirmation" to true)) {
        activity.operation({ activity.api.form("/api/android/password", mapOf("current_password" to it[0], "new_password" to it[1], "confirm_password" to it[2])) }) {
            activity.notify("Mot de passe mis à jour.")
            reload()
        }
    }

    /**
     * Each pair holds a hint and whether the input is a password field. The positive button passes
     * the texts in field order; "Annuler" closes the dialog and does nothing else.
     */
    private fun ask(title: String, fields: List<Pair<String, Boolean>>, action: (List<String>) -> Unit) {
        val form = activity.column().apply { pad(21, 12) }
        val inputs = fields.map { (hint, password) ->
            activity.input(hint, password).also {
                form.addView(it, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                form.spacer(9)
            }
        }
        AlertDialog.Builder(activity).setTitle(title).setView(form)
            .setNegativeButton("Annuler", null)
            .setPositiveButton("Valider") { _, _ -> action(inputs.map { it.text.toString() }) }
            .show()
    }

    /**
     * Parses an ISO-8601 instant and formats it in the device's time zone. Any failure, for
     * example the empty string that `optString` returns for a missing key, yields "".
     */
    private fun String.displayDate() = runCatching {
        DateTimeFormatter.ofPattern("dd/MM/yyyy · HH:mm").withZone(ZoneId.systemDefault()).format(Instant.parse(this))
    }.getOrDefault("")
}
