/*
 * Draws a rolling amplitude waveform during recording. append pushes a normalised sample and
 * redraws, while reset clears it; onDraw lays the samples out as centred vertical bars.
 */
package com.melneza.velvet

import android.graphics.Canvas
import android.graphics.Paint
import android.view.View
import kotlin.collections.ArrayDeque

internal class VoiceWave(context: MainActivity) : View(context) {
  private val samples = ArrayDeque<Float>()
  private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    color = VelvetColor.pink
    strokeCap = Paint.Cap.ROUND
    strokeWidth = context.dp(3).toFloat()
  }

  init {
    background = context.shape(VelvetColor.surface, 20, VelvetColor.line)
    contentDescription = "Enregistrement du vocal"
  }

  fun reset() {
    samples.clear()
    invalidate()
  }

  fun append(amplitude: Int) {
    // Keeps only the latest 34 samples, so the oldest scrolls off the left.
    if (samples.size >= 34) samples.removeFirst()
    // For example, 7_500 maps to 0.5, and the 0.08 floor keeps silence visible as a short bar.
    samples.addLast((amplitude / 15_000f).coerceIn(0.08f, 1f))
    invalidate()
  }

  override fun onDraw(canvas: Canvas) {
    // Leaves a 10dp inset on each side and splits the rest into 34 equal slots.
    val pace = (width - context.dp(20)) / 34f
    samples.forEachIndexed { index, amplitude ->
      val x = context.dp(10) + index * pace
      // Extends up to 35% of the height each way, so a full sample spans 70% of it.
      val length = height * amplitude * 0.35f
      canvas.drawLine(x, height / 2f - length, x, height / 2f + length, paint)
    }
  }
}
