/*
 * Shows a received photo or video full screen for a single viewing, with a top bar to close it and
 * bottom actions to reply or save a copy. The closed flag, set only by close(), stops late
 * callbacks from starting playback or posting messages once the screen has been dismissed.
 */
package com.melneza.velvet

import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.VideoView

class ReceivedScreen(
    private val activity: MainActivity,
    private val media: MediaFile,
    private val target: ChatRef
) {
    val view = FrameLayout(activity)
    private var video: VideoView? = null
    private var saving = false
    private var closed = false

    init {
        view.setBackgroundColor(VelvetColor.deep)
        // FLAG_SECURE keeps this window's content out of screenshots and screen recordings.
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Any mime type that does not start with image/ is treated as video.
        if (media.mime.startsWith("image/")) {
            view.place(
                activity.mediaImage(media),
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
            )
        } else {
            video = view.videoView(media).apply {
                setMediaController(MediaController(activity))
                // The prepared callback can arrive after close(); the closed check keeps a
                // dismissed screen from starting playback.
                setOnPreparedListener {
                    it.isLooping = false
                    if (!closed) start()
                }
            }
        }
        view.place(activity.row().apply {
            pad(14, 3)
            background = activity.shape(0xDB160E13.toInt(), 20)
            addView(
                activity.label("Une seule ouverture", 12f, VelvetColor.muted),
                LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            )
            addView(
                activity.icon("close", "Fermer le média") { activity.showChat() },
                LinearLayout.LayoutParams(activity.dp(44), activity.dp(42))
            )
        }, ViewGroup.LayoutParams.MATCH_PARENT, 49, Gravity.TOP or Gravity.CENTER_HORIZONTAL, 12, 12)
    }

    fun actions(bottom: LinearLayout) {
        bottom.removeAllViews()
        bottom.pad(10, 5)
        bottom.addView(
            activity.button("Répondre", true) { activity.showChat(target) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                marginEnd = activity.dp(8)
            }
        )
        bottom.addView(
            activity.button("Enregistrer sur le téléphone") {
                // saving guards against double taps: further taps are ignored while a save runs,
                // until one of the two callbacks clears the flag.
                if (saving) return@button
                saving = true
                // The second lambda handles failure and the third success; both reset saving and
                // stay silent once the screen is closed.
                activity.operation(
                    { activity.saveMedia(media) },
                    {
                        saving = false
                        if (!closed) activity.notify("Téléchargement impossible.")
                    },
                    {
                        saving = false
                        if (!closed) activity.notify("Enregistré sur le téléphone.")
                    }
                )
            },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.65f)
        )
    }

    fun close() {
        closed = true
        // Playback is stopped before the backing file is deleted.
        video?.stopPlayback()
        media.file.delete()
    }
}
