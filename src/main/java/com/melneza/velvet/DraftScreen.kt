/*
 * Shows a captured photo or video before it is saved to the phone or sent. An image is simply
 * placed in the frame. A video gets a looping VideoView, a tap-to-pause overlay, a mute toggle and
 * a Filmstrip that shows thumbnails, the duration and a playback marker moved by a self-reposting
 * Runnable. actions() fills a bottom bar whose buttons call commit, which strips the audio first
 * when muted. close() must run when the screen is left: it stops the marker and playback and
 * deletes the media and any silent copy, and the closed flag turns late callbacks into no-ops.
 */
package com.melneza.velvet

import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.VideoView
import kotlin.math.round

class DraftScreen(private val activity: MainActivity, private val media: MediaFile) {
    val view: FrameLayout = FrameLayout(activity).apply {
        background = activity.shape(VelvetColor.deep, 22)
        clipToOutline = true
    }

    private var video: VideoView? = null
    private var filmstrip: Filmstrip? = null
    private var play: View? = null
    private var sound: View? = null
    private var volume: MediaPlayer? = null
    private var playing = true
    private var muted = false
    private var closed = false
    private var committing = false
    private var silentFile: MediaFile? = null
    /**
     * Re-posts itself every 32 ms only while the screen is open and the duration is known, and
     * stops otherwise until onPrepared posts it again.
     */
    private val marker = object : Runnable {
        override fun run() {
            val player = video ?: return
            if (!closed && player.duration > 0) {
                filmstrip?.position = player.currentPosition.toFloat() / player.duration
                view.postDelayed(this, 32L)
            }
        }
    }

    init {
        // Images skip all the video setup, so video, filmstrip, play, sound and volume all stay
        // null.
        if (media.mime.startsWith("image/")) view.place(activity.mediaImage(media), MATCH_PARENT, MATCH_PARENT, Gravity.CENTER) else {
            video = view.videoView(media).also { surface ->
                play = activity.icon("play", "Lire l’aperçu", VelvetColor.deep) { togglePlayback() }.also { it.visibility = View.GONE; view.place(it, 52, 52, Gravity.CENTER) }
                // Only ACTION_UP toggles, so one tap gives one toggle, and returning true consumes
                // the whole gesture.
                surface.setOnTouchListener { _, event -> if (event.actionMasked == MotionEvent.ACTION_UP) togglePlayback(); true }
                surface.setOnPreparedListener { player ->
                    volume = player
                    player.isLooping = true
                    updateVolume()
                    if (playing) surface.start()
                    // The duration is shown in whole seconds, with at least 1. For example, 400 ms
                    // rounds to 0 and is raised to 1, and 90 600 ms becomes 91.
                    filmstrip?.seconds = round(surface.duration / 1000f).toInt().coerceAtLeast(1)
                    // Removing the callback first keeps a single marker loop alive if onPrepared
                    // fires again.
                    view.removeCallbacks(marker)
                    view.post(marker)
                }
                surface.setOnErrorListener { _, _, _ -> activity.notify("Lecture de la vidéo impossible."); true }
            }
            filmstrip = Filmstrip(activity).also { strip -> view.place(strip, 108, 62, Gravity.BOTTOM or Gravity.LEFT, 18, 14) }
            renderSound()

            // The frames are handed to the second lambda. The closed check stops it from filling a
            // strip that has already been discarded.
            activity.io({
                MediaMetadataRetriever().use { retriever ->
                    retriever.setDataSource(media.file.path)
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    // Five thumbnails taken at the middle of each fifth of the clip
                    (0 until 5).mapNotNull { index ->
                        retriever.getScaledFrameAtTime(1_000 * duration * (index * 2 + 1) / 10, MediaMetadataRetriever.OPTION_CLOSEST, 52, 90)
                    }
                }
            }, { frames -> if (!closed) filmstrip?.bitmaps = frames })
        }
    }

    private fun renderSound() {
        // Drops the previous icon so only one sound button is ever shown.
        sound?.let(view::removeView)
        sound = activity.icon(
            if (muted) "muted" else "sound",
            if (muted) "Activer le son de la vidéo" else "Couper le son de la vidéo",
            0xC0160E13.toInt()
        ) {
            // Muting is locked while a commit runs, because commit has already chosen a file from
            // the earlier state.
            if (!committing) {
                muted = !muted
                updateVolume()
                renderSound()
            }
        }.also { view.place(it, 45, 45, Gravity.TOP or Gravity.RIGHT, 18, 16) }
    }

    private fun updateVolume() {
        val gain = if (muted) 0f else 1f
        volume?.setVolume(gain, gain)
    }

    private fun togglePlayback() {
        playing = !playing
        play?.visibility = if (playing) View.GONE else View.VISIBLE
        if (playing) video?.start() else video?.pause()
    }

    fun actions(bottom: LinearLayout) = with(activity) {
        bottom.pad(11, 5)
        bottom.addView(icon("download", "Télécharger", VelvetColor.strong) { commit(upload = false) }, LinearLayout.LayoutParams(dp(46), dp(46)))
        // Retaking is ignored while a save or send is in progress.
        bottom.addView(button("Reprendre") { if (!committing) showCamera() }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { marginStart = dp(8); marginEnd = dp(8) })
        bottom.addView(button("Envoyer", true) { commit(upload = true) }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
    }

    private fun commit(upload: Boolean) {
        // The committing flag stops double taps from starting a second save or send.
        if (closed || committing) return
        committing = true
        // Snapshots muted so the file chosen matches the state at the moment of the tap.
        val shouldRemoveAudio = muted
        activity.operation(
            {
                // The silent copy is cached in silentFile and reused if the user saves and then
                // sends.
                val selected = if (shouldRemoveAudio) (silentFile ?: activity.withoutAudio(media).also { silentFile = it }) else media
                if (upload) activity.api.upload(selected) else activity.saveMedia(selected)
            },
            {
                // The failure handler clears the flag so the user can retry; after close it
                // removes a silent copy created after close, as the success handler does.
                committing = false
                if (closed) silentFile?.file?.delete()
                else activity.notify(it.message ?: "Action impossible.")
            },
            {
                committing = false
                // If close ran during the operation, a silent copy created after close was never
                // deleted by it, so it is removed here.
                if (closed) silentFile?.file?.delete()
                else if (upload) {
                    activity.showChat()
                    activity.refreshChat()
                } else activity.notify("Enregistré sur le téléphone.")
            }
        )
    }

    fun pause() { video?.pause() }
    fun resume() { if (playing) video?.start() }

    fun close() {
        closed = true
        view.removeCallbacks(marker)
        video?.stopPlayback()
        volume = null
        // Both files are deleted here, so this screen must not be reused after close.
        media.file.delete()
        silentFile?.file?.delete()
    }
}
