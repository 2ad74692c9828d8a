/*
 * Draws one of a fixed set of outline icons by stroking lines, circles and arcs onto the view's
 * canvas. The constructor fixes the icon name, the stroke colour, the background and the
 * accessibility description. onDraw centres a 24-unit grid in the view, scales it to 24dp, and
 * chooses shapes by exact string match on the name, so an unknown name draws only the background.
 * The view is focusable and always reported to accessibility services.
 */
package com.melneza.velvet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.view.View

class VelvetIcon(
    context: Context,
    private val symbol: String,
    description: String,
    private val ink: Int = VelvetColor.pink,
    fill: Int = 0,
) : View(context) {
    /**
     * The stroke width is in grid units because drawing happens after canvas.scale, so it grows
     * with the icon: if outer is 48 pixels, the scale is 2 and the stroke is 3.6 pixels.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ink
        strokeWidth = 1.8f
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    init {
        contentDescription = description
        // When fill is 0 the border colour passed to ripple is also 0; any other fill gets
        // VelvetColor.border.
        background = context.ripple(fill, 28, if (fill == 0) 0 else VelvetColor.border)
        isFocusable = true
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_YES
    }

    override fun onDraw(canvas: Canvas) {
        // Reads the values as x,y pairs: it moves to the first pair and draws a line to each later
        // pair. The path stays open, so closed shapes such as play repeat their first point at the
        // end.
        fun drawLine(vararg values: Float) {
            val path = Path().apply {
                moveTo(values[0], values[1])
                for (index in 2 until values.size step 2) lineTo(values[index], values[index + 1])
            }
            canvas.drawPath(path, paint)
        }

        fun drawCircle(cx: Float, cy: Float, radius: Float) {
            canvas.drawCircle(cx, cy, radius, paint)
        }

        // The same radius is used for both corner axes, so the corners are circular.
        fun drawRect(left: Float, top: Float, right: Float, bottom: Float, radius: Float = 2f) {
            canvas.drawRoundRect(left, top, right, bottom, radius, radius, paint)
        }

        // For a 100x100 view with outer at 48 pixels, the offset is 26 on each axis and the scale
        // is 2.
        val outer = context.dp(24)
        // Paired with restore at the end, so the translate and scale do not carry over to later
        // drawing on this canvas.
        canvas.save()
        // Icons are defined on a 24x24 grid, centred and scaled to the view.
        canvas.translate((width - outer) / 2f, (height - outer) / 2f)
        canvas.scale(outer / 24f, outer / 24f)
        when (symbol) {
            "close" -> {
                drawLine(5f, 5f, 19f, 19f)
                drawLine(19f, 5f, 5f, 19f)
            }
            "back" -> drawLine(14f, 4f, 6f, 12f, 14f, 20f)
            "camera" -> {
                drawLine(2f, 20f, 2f, 6f, 7f, 6f, 9f, 3f, 15f, 3f, 17f, 6f, 22f, 6f, 22f, 20f, 2f, 20f)
                drawCircle(12f, 13f, 4f)
            }
            "chat" -> drawLine(3f, 4f, 21f, 4f, 21f, 17f, 9f, 17f, 4f, 21f, 4f, 17f, 3f, 17f, 3f, 4f)
            "flip" -> {
                // Angles are in degrees, measured clockwise from the positive x axis. The two 154°
                // arcs leave gaps near 0° and 180°, where the arrowheads below are drawn.
                canvas.drawArc(4f, 5f, 20f, 19f, 202f, 154f, false, paint)
                canvas.drawArc(4f, 5f, 20f, 19f, 22f, 154f, false, paint)
                drawLine(16f, 10f, 21f, 10f, 21f, 5f)
                drawLine(8f, 14f, 3f, 14f, 3f, 19f)
            }
            "gallery" -> {
                drawRect(3f, 3f, 21f, 21f)
                drawCircle(8f, 8f, 1.6f)
                drawLine(4f, 18f, 12f, 10f, 21f, 19f)
            }
            "play" -> drawLine(8f, 4f, 20f, 12f, 8f, 20f, 8f, 4f)
            "pause" -> {
                drawLine(8f, 5f, 8f, 19f)
                drawLine(16f, 5f, 16f, 19f)
            }
            "mic" -> {
                drawRect(9f, 3f, 15f, 15f, 3f)
                // With y pointing down, sweeping from 0° to 180° draws the lower half of the oval,
                // forming a cup under the mic body.
                canvas.drawArc(5f, 5f, 19f, 19f, 0f, 180f, false, paint)
                drawLine(12f, 19f, 12f, 22f)
                drawLine(8f, 22f, 16f, 22f)
            }
            "more" -> {
                drawCircle(5f, 12f, 1f)
                drawCircle(12f, 12f, 1f)
                drawCircle(19f, 12f, 1f)
            }
            "send" -> {
                drawLine(3f, 4f, 22f, 12f, 3f, 20f, 6f, 12f, 3f, 4f)
                drawLine(6f, 12f, 21f, 12f)
            }
            "trash" -> {
                drawLine(3f, 6f, 21f, 6f)
                drawLine(9f, 6f, 9f, 3f, 15f, 3f, 15f, 6f)
                drawLine(5f, 6f, 7f, 21f, 17f, 21f, 19f, 6f)
            }
            "timer" -> {
                drawCircle(12f, 12f, 9f)
                drawLine(12f, 6f, 12f, 12f, 16f, 14f)
            }
            "user" -> {
                drawCircle(12f, 8f, 4f)
                // The oval extends to y 27, past the 24-unit grid. The 194°–346° sweep strokes
                // only its top curve, which stays inside the grid.
                canvas.drawArc(4f, 14f, 20f, 27f, 194f, 152f, false, paint)
            }
            "download" -> {
                drawLine(12f, 3f, 12f, 15f)
                drawLine(7f, 11f, 12f, 16f, 17f, 11f)
                drawLine(4f, 21f, 20f, 21f)
            }
            "video" -> {
                drawRect(3f, 6f, 15f, 18f)
                drawLine(15f, 10f, 21f, 7f, 21f, 17f, 15f, 14f)
            }
            "sound", "muted" -> {
                drawLine(3f, 9f, 7f, 9f, 12f, 5f, 12f, 19f, 7f, 15f, 3f, 15f, 3f, 9f)
                if (symbol == "muted") {
                    drawLine(15f, 9f, 21f, 15f)
                    drawLine(21f, 9f, 15f, 15f)
                } else {
                    canvas.drawArc(7f, 7f, 18f, 17f, -55f, 110f, false, paint)
                    canvas.drawArc(5f, 4f, 22f, 20f, -52f, 104f, false, paint)
                }
            }
        }
        canvas.restore()
    }
}
