/*
 * Shows a voice-message player row holding a play/pause label, a seek bar and an elapsed-time
 * label. The owner pushes state through update, while taps call toggle and a finished drag calls
 * seek with the chosen position. The dragging flag links these paths, so that playback updates
 * arriving mid-drag refresh only the button and the thumb stays where the user holds it.
 */
package com.melneza.velvet

import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.LinearLayout
import android.widget.SeekBar

internal class VoiceControls(
  activity: MainActivity,
  toggle: () -> Unit,
  seek: (Int) -> Unit,
) {
  val view: LinearLayout = activity.row().apply { background = activity.shape(VelvetColor.background, 19) }
  private val play = activity.label("▶", 14f, VelvetColor.pink).apply {
    gravity = Gravity.CENTER
    contentDescription = "Lire le message vocal"
    setOnClickListener { toggle() }
  }
  private val time = activity.label("0:00", 11f, VelvetColor.muted).apply { pad(5, 0, 9, 0) }
  private val slider = SeekBar(activity).apply {
    // Stays disabled with a placeholder max until update reports a positive total length.
    max = 1
    isEnabled = false
    contentDescription = "Position du message vocal"
    setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(view: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user moves change the label during a drag, because programmatic progress is shown
        // by update.
        if (fromUser) showTime(progress)
      }
      override fun onStartTrackingTouch(view: SeekBar) { dragging = true }
      override fun onStopTrackingTouch(view: SeekBar) {
        dragging = false
        seek(view.progress)
      }
    })
  }

  /**
   * Read only from listener callbacks, which run after construction, so it is set before use.
   */
  private var dragging = false

  init {
    view.addView(play, LinearLayout.LayoutParams(activity.dp(38), MATCH_PARENT))
    view.addView(slider, LinearLayout.LayoutParams(0, MATCH_PARENT, 1f))
    view.addView(time, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT))
  }

  fun update(playing: Boolean, durationMs: Int, totalMs: Int) {
    play.text = if (playing) "Ⅱ" else "▶"
    play.contentDescription = if (playing) "Mettre le vocal en pause" else "Lire le message vocal"
    if (dragging) return
    slider.isEnabled = totalMs > 0
    // A total of 0 keeps max at 1, and the slider is disabled by the previous line.
    slider.max = totalMs.coerceAtLeast(1)
    slider.progress = durationMs
    showTime(durationMs)
  }

  private fun showTime(milliseconds: Int) {
    // Integer division truncates, so 75_900 ms becomes 75 s and displays as "1:15".
    val seconds = milliseconds / 1_000
    time.text = String.format("%d:%02d", seconds / 60, seconds % 60)
  }
}
