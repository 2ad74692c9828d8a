/*
 * Builds and runs the chat screen: a scrolling thread of message bubbles rebuilt from server JSON
 * snapshots, above a compose bar for text, edits, replies and hold-to-record voice notes. render
 * is the data entry point: it corrects the device clock with the server time, drops expired items,
 * rebuilds every bubble through itemView, and re-registers voice controls keyed by ChatRef. Menu
 * actions, sendText and finishVoice run through activity.operation and then call
 * activity.refreshChat. Recording and playback state live in nullable fields that double as flags,
 * and close sets closed and then tears both down through stopMedia.
 */
package com.melneza.velvet

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.Typeface
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.core.content.ContextCompat

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

import kotlin.math.min

import org.json.JSONObject

/**
 * Bound to one MainActivity; the mutable fields below are read and written by view listeners and
 * by the completion lambdas passed to activity.operation.
 */
class ChatScreen(private val activity: MainActivity) {
    val view: LinearLayout
    private val thread: LinearLayout
    private val scroll: ScrollView
    private val compose: LinearLayout
    private val fields: LinearLayout
    private val contextRow: LinearLayout
    private val annotation: TextView
    private val editor: EditText
    private val send: VelvetIcon
    private val voice: VelvetIcon
    private val trash: VelvetIcon
    private val waveform: VoiceWave

    /**
     * Items from the last accepted snapshot, in snapshot order, minus expired ones; find and
     * summary resolve quoted messages only from this list.
     */
    private var entries: List<JSONObject> = emptyList()
    /**
     * reply and editing are mutually exclusive: replyTo and the edit action each null the other,
     * and clearContext nulls both.
     */
    private var reply: ChatRef? = null
    private var editing: ChatRef? = null
    /**
     * Server clock minus device clock in milliseconds, added to currentTimeMillis for expiry and
     * edit-window checks; for example server 1_000_500 and device 1_000_000 give 500.
     */
    private var serverOffset = 0L
    /**
     * Prevents double submission of text or voice and also blocks starting a new recording until
     * the request finishes.
     */
    private var sending = false
    /**
     * Set by close; render then returns at once, and completion handlers leave the editor alone
     * and discard downloaded audio.
     */
    private var closed = false
    /**
     * Compared with the next snapshot's revision to skip redundant rebuilds.
     */
    private var revision = ""

    /**
     * Non-null exactly while recording; finishVoice nulls it first, so a second finish from the
     * touch listener or the info listener does nothing.
     */
    private var voiceRecorder: MediaRecorder? = null
    private var voiceFile: File? = null
    /**
     * Recording start time on elapsedRealtime, used to discard recordings shorter than 230 ms.
     */
    private var startedVoice = 0L

    /**
     * Emptied and refilled on every render, so playback updates always reach the control of the
     * freshly built bubble for playingRef.
     */
    private val voiceControls = mutableMapOf<ChatRef, VoiceControls>()
    /**
     * playing, playingFile and playingRef describe the single active playback; stopPlayback resets
     * all three together and deletes the downloaded file.
     */
    private var playing: MediaPlayer? = null
    private var playingFile: File? = null
    private var playingRef: ChatRef? = null
    /**
     * Busy flag shared by snap opening and voice download; while it is true, taps on unopened
     * snaps and voice play requests are ignored.
     */
    private var loadingMedia = false

    /**
     * Per-bubble time as 24-hour HH:mm in the device time zone.
     */
    private val clock: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.FRANCE)
        .withZone(ZoneId.systemDefault())
    /**
     * Day-separator text; render compares consecutive strings and inserts a separator only when
     * the day changes.
     */
    private val date: DateTimeFormatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
        .withLocale(Locale.FRANCE)
        .withZone(ZoneId.systemDefault())

    /**
     * Assembles top to bottom: header, divider, scrolling thread, divider, compose area.
     */
    init {
        view = activity.column().apply { setBackgroundColor(VelvetColor.background) }
        thread = activity.column().apply {
            pad(19, 16)
            gravity = Gravity.BOTTOM
        }
        scroll = ScrollView(activity).apply {
            // Lets the thread fill the viewport, so its BOTTOM gravity keeps a short conversation
            // next to the compose bar.
            isFillViewport = true
            addView(thread)
        }
        compose = activity.column().apply {
            pad(12, 8, 12, 9)
            setBackgroundColor(VelvetColor.background)
        }
        fields = activity.row()
        contextRow = activity.row().apply { visibility = View.GONE }
        annotation = activity.label("", 12f, VelvetColor.muted)
        editor = activity.input("Écrire un message…").apply { maxLines = 4 }
        voice = activity.icon("mic", "Maintenir pour enregistrer un vocal")
        send = activity.icon("send", "Envoyer le message", VelvetColor.accent, VelvetColor.deep) { sendText() }
        trash = activity.icon("trash", "Annuler le vocal", VelvetColor.strong)
        waveform = VoiceWave(activity)

        val head = activity.row().apply { pad(21, 12, 15, 11) }
        // The title falls back to "Messagerie" when there is no session, no peer, or a blank peer
        // name.
        head.addView(
            activity.display(activity.session?.peer?.takeIf(String::isNotBlank) ?: "Messagerie", 30f).apply {
                maxLines = 1
                ellipsize = TextUtils.TruncateAt.END
            },
            LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
        )
        head.addView(
            activity.icon("user", "Mon compte") { activity.showAccount() },
            LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)),
        )
        view.addView(head, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
        view.addView(View(activity).apply { setBackgroundColor(VelvetColor.line) }, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1)))
        view.addView(scroll, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))

        // The context row shows the reply or edit annotation; its close button wipes the editor
        // only when editing, so a draft typed for a reply is kept.
        contextRow.addView(annotation, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        contextRow.addView(
            activity.icon("close", "Annuler la réponse ou la modification") {
                clearContext(clearEditor = true)
            },
            LinearLayout.LayoutParams(activity.dp(37), activity.dp(35)),
        )
        compose.addView(contextRow)

        fields.addView(editor, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
        fields.addView(waveform, LinearLayout.LayoutParams(0, activity.dp(43), 1f))
        fields.addView(trash, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        fields.addView(voice, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        fields.addView(send, LinearLayout.LayoutParams(activity.dp(44), activity.dp(44)))
        // Waveform and trash stay hidden until beginVoice swaps them in for the editor and send
        // button.
        waveform.visibility = View.GONE
        trash.visibility = View.GONE
        compose.addView(fields)
        view.addView(View(activity).apply { setBackgroundColor(VelvetColor.line) }, LinearLayout.LayoutParams(MATCH_PARENT, activity.dp(1)))
        view.addView(compose)

        // A plain tap only shows a hint; recording itself is driven by the touch listener.
        voice.setOnClickListener { activity.notify("Maintiens le micro pour enregistrer.") }
        // Returning true for every event keeps the whole gesture, including MOVE and UP, on this
        // view.
        voice.setOnTouchListener { _, event ->
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> beginVoice()
                // While recording, dragging over the trash raises it to full opacity as a drop
                // cue.
                MotionEvent.ACTION_MOVE -> trash.alpha = if (onTrash(event)) 1f else .7f
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (voiceRecorder != null) {
                        // The null check skips the finish when beginVoice refused to start; a
                        // system CANCEL or a release over the trash discards, any other release
                        // sends.
                        finishVoice(event.actionMasked == MotionEvent.ACTION_CANCEL || onTrash(event))
                    }
                }
            }
            true
        }
        // The empty placeholder shows immediately: the empty thread has no children, so the skip
        // check cannot short-circuit this first call.
        render(JSONObject())
    }

    /**
     * Rebuilds the whole thread from a snapshot holding server_time, revision and items; unchanged
     * snapshots are skipped.
     */
    fun render(snapshot: JSONObject) {
        if (closed) return
        val snapshotServerTime = snapshot.optLong("server_time")
        // The offset is kept from the last snapshot that carried a positive server_time.
        if (snapshotServerTime > 0) serverOffset = snapshotServerTime - System.currentTimeMillis()
        val nextRevision = snapshot.optString("revision")
        val now = Instant.ofEpochMilli(System.currentTimeMillis() + serverOffset)
        // Items whose expires_at is missing or unparsable are kept; only a parsed time at or
        // before the corrected now removes one.
        val next = snapshot.optJSONArray("items")
            ?.let { array -> (0 until array.length()).map { index -> array.getJSONObject(index) } }
            ?.filter { item -> item.instant("expires_at")?.isAfter(now) ?: true }
            .orEmpty()
        // The size check also catches items that expired locally under an unchanged revision: same
        // revision, one item expired, count differs, so the thread rebuilds.
        if (revision == nextRevision && next.size == entries.size && thread.childCount > 0) return

        // Measured before the views are cleared; the thread auto-scrolls only if the user was
        // already at the bottom or the previous list was empty.
        val wasAtBottom = !scroll.canScrollVertically(1)
        val oldCount = entries.size
        entries = next
        revision = nextRevision
        thread.removeAllViews()
        // Playback is not stopped here; the playbackFrame run at the end pushes the current state
        // into the new control found through playingRef.
        voiceControls.clear()
        if (entries.isEmpty()) {
            thread.gravity = Gravity.CENTER
            thread.addView(activity.label("Aucun message dans les dernières 24 heures.", 13f, VelvetColor.muted))
            return
        }
        thread.gravity = Gravity.BOTTOM

        var last = ""
        for (item in entries) {
            val day = item.instant("created_at")?.let(date::format).orEmpty()
            if (day != last && day.isNotEmpty()) {
                last = day
                thread.addView(activity.label(day, 11f, VelvetColor.muted).apply { gravity = Gravity.CENTER; pad(0, 7) }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
            }
            thread.addView(
                itemView(item),
                LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply {
                    bottomMargin = activity.dp(10)
                },
            )
        }
        // Posted so the scroll happens after the new children are laid out.
        if (wasAtBottom || oldCount == 0) scroll.post { scroll.fullScroll(View.FOCUS_DOWN) }
        // Pending frames are removed before the immediate run so two update loops never overlap.
        view.removeCallbacks(playbackFrame)
        playbackFrame.run()
    }

    /**
     * Builds one message row: a bubble with an optional quote and type-specific content, then
     * reactions and a time label, with the action menu on the side facing the screen centre.
     */
    private fun itemView(item: JSONObject): View {
        val mine = item.optBoolean("sent")
        val side = FrameLayout(activity)
        val line = activity.column()
        val snap = item.optString("type") == "snap"
        val deleted = item.optBoolean("deleted")
        // Text width is 71% of the screen, capped at 350 dp; a 1080 px screen at density 3 gives
        // min(1050, 766) = 766 px.
        val textWidth = min(activity.dp(350), (activity.resources.displayMetrics.widthPixels * .71f).toInt())
        val snapAccent = if (item.optString("kind") == "video") VelvetColor.lightPurple else VelvetColor.pink
        val bubble = activity.column().apply {
            pad(12, 9)
            // Background precedence is deleted, then snap, then own message, then the peer's
            // message.
            background = activity.shape(if (deleted) VelvetColor.background else if (snap) VelvetColor.surface else if (mine) 0xFF55283A.toInt() else VelvetColor.strong, if (snap) 12 else 16, if (snap) 0xFF754553.toInt() else if (deleted) VelvetColor.line else 0)
        }
        // When the quoted entry is not in entries, summary(null) shows the generic label
        // "Message".
        val quotedRef = item.optJSONObject("reply_to")?.let { ChatRef(it.optString("type"), it.optString("id")) }
        if (quotedRef != null) {
            bubble.addView(
                activity.label(summary(find(quotedRef)), 11f, VelvetColor.muted).apply {
                    pad(8, 5)
                    maxLines = 1
                    ellipsize = TextUtils.TruncateAt.END
                    maxWidth = if (snap) activity.dp(142) else textWidth
                    background = activity.shape(VelvetColor.deep, 5, VelvetColor.line)
                },
                LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT),
            )
            bubble.spacer(5)
        }
        when {
            deleted -> bubble.addView(activity.label("Message supprimé", 14f, VelvetColor.muted).apply { setTypeface(null, Typeface.ITALIC) })
            snap -> {
                val content = activity.row()
                val opened = item.optBoolean("opened")
                content.addView(activity.icon(if (item.optString("kind") == "video") "video" else "gallery", "", VelvetColor.strong, if (opened) VelvetColor.muted else snapAccent).apply { importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO }, LinearLayout.LayoutParams(activity.dp(35), activity.dp(35)).apply { marginEnd = activity.dp(9) })
                content.addView(activity.column().apply {
                    addView(activity.label(if (mine) "Snap envoyé" else "Snap reçu", 13f, bold = true))
                    spacer(3)
                    addView(activity.label(if (opened) "Ouvert" else if (mine) "Envoyé" else "À ouvrir", 11f, VelvetColor.muted))
                }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
                bubble.addView(content, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
                // Only received, unopened snaps open on tap.
                if (!mine && !opened) {
                    bubble.setOnClickListener {
                        if (!loadingMedia) {
                            loadingMedia = true
                            activity.openSnap(item)
                            // The busy flag clears after 2.5 s whatever openSnap does, throttling
                            // repeated taps.
                            bubble.postDelayed({ loadingMedia = false }, 2500)
                        }
                    }
                }
            }
            item.optString("kind") == "audio" -> {
                val ref = item.ref()
                // Seeking only affects the player when this bubble's message is the one loaded.
                val control = VoiceControls(activity, { playVoice(item) }, { position ->
                    if (playingRef == ref) playing?.seekTo(position)
                })
                // The long-press is set on the voice control as well, so the action menu also
                // opens when the press lands on the control.
                control.view.setOnLongClickListener { actions(item); true }
                voiceControls[ref] = control
                bubble.addView(control.view, LinearLayout.LayoutParams(activity.dp(216), activity.dp(38)))
            }
            else -> bubble.addView(activity.label(item.optString("text"), 14f).apply { maxWidth = textWidth; setLineSpacing(activity.dp(3).toFloat(), 1f) }, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        }
        // Deleted items get neither a long-press nor a menu icon.
        if (!deleted) {
            bubble.isLongClickable = true
            bubble.setOnLongClickListener { actions(item); true }
        }
        line.addView(bubble, LinearLayout.LayoutParams(if (snap) activity.dp(166) else WRAP_CONTENT, WRAP_CONTENT))
        item.optJSONArray("reactions")?.let { reactions ->
            if (reactions.length() > 0) {
                line.addView(activity.row().apply {
                    for (index in 0 until reactions.length()) {
                        val reaction = reactions.getJSONObject(index)
                        addView(activity.label(reaction.getString("emoji"), 14f).apply {
                            pad(5, 1)
                            // The user's own reaction gets a distinct fill.
                            background = activity.shape(if (reaction.optBoolean("mine")) 0xFF402031.toInt() else VelvetColor.background, 20, VelvetColor.line)
                        })
                    }
                })
            }
        }
        line.addView(
            activity.label(item.instant("created_at")?.let(clock::format).orEmpty() + if (item.optBoolean("edited")) " · modifié" else "", 11f, VelvetColor.muted).apply { pad(3, 4) },
            LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { gravity = if (mine) Gravity.END else Gravity.START },
        )
        val wrap = activity.row().apply { gravity = Gravity.TOP }
        val menu = if (!deleted) activity.icon("more", "Actions du message", ink = VelvetColor.muted) { actions(item) } else null
        // The menu goes before the bubble for own messages and after it for the peer's, so it
        // always faces the centre.
        if (mine && menu != null) wrap.addView(menu, LinearLayout.LayoutParams(activity.dp(32), activity.dp(38)))
        wrap.addView(line, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
        if (!mine && menu != null) wrap.addView(menu, LinearLayout.LayoutParams(activity.dp(32), activity.dp(38)))
        side.place(wrap, WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or if (mine) Gravity.RIGHT else Gravity.LEFT)
        return side
    }

    /**
     * Switches to reply mode and drops edit mode while keeping the editor text; showSoftInput is
     * posted so the focus request applies first.
     */
    fun replyTo(ref: ChatRef) {
        reply = ref
        editing = null
        annotation.text = "Répondre à · ${summary(find(ref))}"
        contextRow.visibility = View.VISIBLE
        editor.requestFocus()
        editor.post { activity.getSystemService(InputMethodManager::class.java).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT) }
    }

    /**
     * Reply and edit targets are cleared together; the text is wiped only when an edit was in
     * progress and the caller asks for it.
     */
    private fun clearContext(clearEditor: Boolean) {
        if (clearEditor && editing != null) editor.text.clear()
        reply = null
        editing = null
        contextRow.visibility = View.GONE
    }

    /**
     * Opens a dialog with a reaction row, Reply, and, for the user's own non-snap messages, Edit
     * (text only, inside the window) and a confirmed Delete.
     */
    private fun actions(item: JSONObject) {
        val ref = item.ref()
        // Snaps never offer edit or delete, even when sent by the user.
        val mine = item.optBoolean("sent") && ref.type != "snap"
        // A missing or unparsable edit_until means not editable; otherwise it is compared with the
        // server-corrected now.
        val editable = item.instant("edit_until")?.isAfter(Instant.ofEpochMilli(System.currentTimeMillis() + serverOffset)) == true
        val panel = activity.column().apply { pad(16, 15); background = activity.shape(VelvetColor.surface, 20) }
        val dialog = AlertDialog.Builder(activity).setView(panel).create()
        panel.addView(activity.row().apply {
            // The user's current reaction, if any, is highlighted in the row.
            val mineEmoji = item.optJSONArray("reactions")
                ?.let { array -> (0 until array.length()).map { index -> array.getJSONObject(index) } }
                ?.firstOrNull { it.optBoolean("mine") }
                ?.optString("emoji")
            listOf("❤️", "🔥", "😍", "🥵", "😘").forEach { emoji ->
                addView(activity.button(emoji, mineEmoji == emoji) {
                    dialog.dismiss()
                    activity.operation({
                        // Choosing the current reaction again removes it.
                        val json = JSONObject().put("target", ref.json()).put("emoji", if (mineEmoji == emoji) "" else emoji)
                        activity.api.post("/chat/reaction", json, "PUT")
                    }) { activity.refreshChat() }
                }, LinearLayout.LayoutParams(0, activity.dp(48), 1f))
            }
        })
        panel.actionRow(dialog, "Répondre") { replyTo(ref) }
        // Editing loads the text with the cursor at its end; the next sendText then issues a
        // PATCH.
        if (mine && item.optString("kind") == "text" && editable) {
            panel.actionRow(dialog, "Modifier") {
                editing = ref
                reply = null
                editor.setText(item.optString("text"))
                editor.setSelection(editor.text.length)
                annotation.text = "Modifier le message"
                contextRow.visibility = View.VISIBLE
                editor.requestFocus()
                editor.post { activity.getSystemService(InputMethodManager::class.java).showSoftInput(editor, InputMethodManager.SHOW_IMPLICIT) }
            }
        }
        if (mine) {
            panel.actionRow(dialog, "Supprimer") {
                AlertDialog.Builder(activity)
                    .setMessage("Supprimer ce message ?")
                    .setNegativeButton("Annuler", null)
                    .setPositiveButton("Supprimer") { _, _ ->
                        activity.operation({ activity.api.json("/chat/entries/${ref.type}/${ref.id}", "DELETE") }) { activity.refreshChat() }
                    }
                    .show()
            }
        }
        dialog.show()
        // The transparent window background lets the panel's rounded shape show.
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Each action button dismisses the dialog before running its action.
     */
    private fun LinearLayout.actionRow(dialog: AlertDialog, title: String, action: () -> Unit) {
        spacer(7)
        addView(activity.button(title) { dialog.dismiss(); action() }, LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT))
    }

    /**
     * editing and reply are captured at call time, so a context change during the request cannot
     * redirect it; with an edit target it PATCHes that entry, otherwise it POSTs a new message.
     */
    private fun sendText() {
        val text = editor.text.toString().trim()
        if (text.isEmpty() || sending) return
        val request = JSONObject().put("text", text)
        val target = editing
        val quote = reply
        if (quote != null) request.put("reply_to", quote.json())
        sending = true
        activity.operation(
            {
                if (target == null) activity.api.post("/chat", request)
                else activity.api.post("/chat/entries/${target.type}/${target.id}", request, "PATCH")
            },
            {
                sending = false
                activity.notify(it.message ?: "Envoi impossible.")
            },
        ) {
            sending = false
            // The editor is cleared only if it still holds the sent text, so anything typed while
            // waiting survives.
            if (!closed && editor.text.toString().trim() == text) {
                editor.text.clear()
                clearContext(clearEditor = false)
            }
            activity.refreshChat()
        }
    }

    /**
     * Compares raw screen coordinates with the trash's visible rect on screen; false when the
     * trash is not visible.
     */
    private fun onTrash(event: MotionEvent): Boolean {
        val bounds = Rect()
        return trash.getGlobalVisibleRect(bounds) && bounds.contains(event.rawX.toInt(), event.rawY.toInt())
    }

    /**
     * Samples the recorder's peak amplitude every 55 ms into the waveform and stops rescheduling
     * once voiceRecorder is null; a failed read counts as 0.
     */
    private val voiceFrame = object : Runnable {
        override fun run() {
            val current = voiceRecorder ?: return
            waveform.append(runCatching { current.maxAmplitude }.getOrDefault(0))
            voice.postDelayed(this, 55)
        }
    }

    /**
     * Starts a recording unless one is running, a send is in flight or an edit is open.
     */
    @Suppress("DEPRECATION")
    private fun beginVoice() {
        if (voiceRecorder != null || sending || editing != null) return
        // Without microphone permission it only asks and returns; the user has to press again
        // after granting.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            activity.requestMicrophone()
            return
        }
        val output = tempMedia(activity, "mp4")
        // The Context constructor exists from API 31; older versions use the deprecated
        // no-argument one, hence the suppression.
        val next = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(activity) else MediaRecorder()
        try {
            next.setAudioSource(MediaRecorder.AudioSource.MIC)
            next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            next.setAudioEncodingBitRate(64_000)
            // When a size or duration limit is reached, the info listener finishes and sends the
            // note like a normal release.
            next.setMaxFileSize(4_128_768L)
            next.setMaxDuration(60_000)
            next.setOutputFile(output.path)
            next.setOnInfoListener { _, what, _ ->
                if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                    finishVoice(cancel = false)
                }
            }
            // MediaRecorder must be configured in this order (source, format, encoder, output)
            // before prepare and start.
            next.prepare()
            next.start()
            activity.hideKeyboard()
            // State is stored only after start succeeds, so a failure leaves the screen in its
            // idle layout.
            voiceRecorder = next
            voiceFile = output
            startedVoice = SystemClock.elapsedRealtime()
            waveform.reset()
            editor.visibility = View.GONE
            send.visibility = View.INVISIBLE
            trash.visibility = View.VISIBLE
            waveform.visibility = View.VISIBLE
            voice.post(voiceFrame)
        } catch (_: Exception) {
            // On failure the recorder is released and the partial file deleted.
            next.release()
            output.delete()
            activity.notify("Micro indisponible.")
        }
    }

    /**
     * Stops the recording, restores the compose bar, then discards or uploads the file.
     */
    private fun finishVoice(cancel: Boolean) {
        val active = voiceRecorder ?: return
        val file = voiceFile
        // The fields are cleared first so a second call returns at the null check above.
        voiceRecorder = null
        voiceFile = null
        voice.removeCallbacks(voiceFrame)
        // stop throws when nothing valid was recorded; that case counts as not stopped and the
        // file is discarded.
        val stopped = runCatching { active.stop(); true }.getOrDefault(false)
        active.release()
        waveform.visibility = View.GONE
        trash.visibility = View.GONE
        editor.visibility = View.VISIBLE
        send.visibility = View.VISIBLE
        if (file == null) return
        // Cancelled, failed or shorter than 230 ms recordings are discarded.
        if (cancel || !stopped || SystemClock.elapsedRealtime() - startedVoice < 230) {
            file.delete()
            return
        }
        // The reply target is captured so the note goes out as a reply to it.
        val quote = reply
        sending = true
        activity.operation(
            {
                // The temporary file is deleted after the upload whether it succeeds or throws.
                try {
                    activity.api.voice(file, quote)
                } finally {
                    file.delete()
                }
            },
            {
                sending = false
                activity.notify(it.message ?: "Envoi du vocal impossible.")
            },
        ) {
            sending = false
            // Only a reply can be active here, since beginVoice refuses while editing.
            clearContext(clearEditor = false)
            activity.refreshChat()
        }
    }

    /**
     * Tapping the playing note toggles pause; any other note stops current playback, is downloaded
     * to a temp file and prepared asynchronously.
     */
    private fun playVoice(item: JSONObject) {
        if (loadingMedia) return
        val ref = item.ref()
        if (playingRef == ref && playing != null) {
            runCatching { playing?.let { player -> if (player.isPlaying) player.pause() else player.start() } }
            view.removeCallbacks(playbackFrame)
            playbackFrame.run()
            return
        }
        stopPlayback()
        // Legacy entries build their audio path from the reply_to id plus the entry id.
        val legacySnapId = item.optJSONObject("reply_to")?.optString("id").orEmpty()
        val path = if (ref.type == "legacy") "/snaps/$legacySnapId/replies/${ref.id}/audio" else "/chat/messages/${ref.id}/audio"
        loadingMedia = true
        activity.operation(
            { activity.api.receive(path, tempMedia(activity, "audio"), false) },
            {
                loadingMedia = false
                activity.notify("Lecture du vocal impossible.")
            },
        ) { received ->
            loadingMedia = false
            // If the screen closed during the download, the file is dropped and nothing plays.
            if (closed) {
                received.file.delete()
                return@operation
            }
            val player = MediaPlayer()
            // The fields are set before preparing so stopPlayback can clean up if preparation
            // fails.
            playing = player
            playingRef = ref
            playingFile = received.file
            try {
                player.setDataSource(received.file.path)
                player.setOnPreparedListener { prepared ->
                    prepared.start()
                    playbackFrame.run()
                }
                player.setOnCompletionListener { completed ->
                    completed.seekTo(0)
                    playbackFrame.run()
                }
                player.setOnErrorListener { _, _, _ -> stopPlayback(); true }
                player.prepareAsync()
            } catch (_: Exception) {
                stopPlayback()
                activity.notify("Lecture du vocal impossible.")
            }
        }
    }

    /**
     * Pushes playing state, position and duration to the active control every 160 ms while
     * playing; it stops rescheduling when paused or finished, and a player in an invalid state is
     * skipped.
     */
    private val playbackFrame = object : Runnable {
        override fun run() {
            val active = playing ?: return
            val state = runCatching { Triple(active.isPlaying, active.currentPosition, active.duration) }.getOrNull() ?: return
            playingRef?.let { voiceControls[it]?.update(state.first, state.second, state.third) }
            if (state.first) view.postDelayed(this, 160)
        }
    }

    /**
     * Resets the active control to zero before releasing the player and deleting its file.
     */
    private fun stopPlayback() {
        view.removeCallbacks(playbackFrame)
        playingRef?.let { voiceControls[it]?.update(false, 0, 0) }
        playing?.release()
        playing = null
        playingFile?.delete()
        playingFile = null
        playingRef = null
    }

    /**
     * Discards any recording in progress and stops playback.
     */
    fun stopMedia() {
        finishVoice(cancel = true)
        stopPlayback()
    }

    fun close() {
        closed = true
        stopMedia()
    }

    /**
     * Linear search by type and id over the last rendered entries.
     */
    private fun find(ref: ChatRef) = entries.firstOrNull { it.ref() == ref }
    private fun JSONObject.ref() = ChatRef(optString("type"), optString("id"))
    /**
     * One-line label for quotes: newlines become spaces and text is cut to 110 characters.
     */
    private fun summary(item: JSONObject?) = when {
        item == null -> "Message"
        item.optBoolean("deleted") -> "Message supprimé"
        item.optString("type") == "snap" -> if (item.optString("kind") == "video") "Vidéo" else "Photo"
        item.optString("kind") == "audio" -> "Message vocal"
        else -> item.optString("text").replace('\n', ' ').take(110)
    }
    /**
     * Parses an ISO-8601 instant; a missing or malformed value yields null.
     */
    private fun JSONObject.instant(key: String) = runCatching { Instant.parse(optString(key)) }.getOrNull()
}
