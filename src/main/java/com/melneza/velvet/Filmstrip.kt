/*
 * Draws a strip of video thumbnails, each scaled to cover an equal-width tile. A pink marker shows
 * playback position from 0 to 1, and a rounded label shows the duration as m:ss. Each setter
 * invalidates, so updates from DraftScreen redraw straight away.
 */
package com.melneza.velvet

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

class Filmstrip(context: Context) : View(context) {
    var bitmaps: List<Bitmap> = emptyList()
        set(value) { field = value; invalidate() }
    var position = 0f
        set(value) { field = value.coerceIn(0f, 1f); invalidate() }
    var seconds = 0
        set(value) { field = value; invalidate() }

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)

    init {
        background = context.shape(VelvetColor.strong, 12, VelvetColor.pink)
        clipToOutline = true
        contentDescription = "Progression de l’aperçu"
    }

    override fun onDraw(canvas: Canvas) {
        if (bitmaps.isNotEmpty()) {
            val tile = width.toFloat() / bitmaps.size
            bitmaps.forEachIndexed { index, bitmap ->
                // Scale to cover the tile, centred
                val scale = maxOf(tile / bitmap.width, height.toFloat() / bitmap.height)
                val drawWidth = bitmap.width * scale
                val drawHeight = bitmap.height * scale
                canvas.save()
                canvas.clipRect(tile * index, 0f, (index + 1) * tile, height.toFloat())
                val left = (index + 0.5f) * tile - drawWidth / 2
                canvas.drawBitmap(bitmap, null, RectF(left, (height - drawHeight) / 2, drawWidth + left, (height + drawHeight) / 2), paint)
                canvas.restore()
            }
        }
        paint.color = VelvetColor.pink
        // Spreads the marker's left edge over width minus its own 2 dp, so at position 1 it still
        // ends at the right edge.
        val marker = position * (width - context.dp(2))
        canvas.drawRect(marker, 0f, marker + context.dp(2), height.toFloat(), paint)

        // For example, 75 seconds gives "1:15".
        val label = "%d:%02d".format(seconds / 60, seconds % 60)
        paint.apply {
            textSize = context.dp(13).toFloat()
            color = 0xDF160E13.toInt()
        }
        // The dark pill is sized from the measured label text plus padding.
        canvas.drawRoundRect(4f, height - context.dp(22).toFloat(), paint.measureText(label) + context.dp(15), height - 4f, 6f, 6f, paint)
        paint.color = VelvetColor.text
        canvas.drawText(label, context.dp(7).toFloat(), height - context.dp(7).toFloat(), paint)
    }
}
