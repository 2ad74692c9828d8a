/*
 * The camera's round shutter button: a ring around a disc that turns red while a video records.
 */
package com.melneza.velvet

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.view.View

class Shutter(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var active = false

    init {
        contentDescription = "Prendre une photo, maintenir pour filmer"
        isFocusable = true
        isClickable = true
    }

    fun setActive(value: Boolean) {
        active = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val radius = minOf(width, height) / 2f
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = context.dp(4).toFloat()
        paint.color = VelvetColor.text
        canvas.drawCircle(width / 2f, height / 2f, radius - paint.strokeWidth, paint)
        paint.style = Paint.Style.FILL
        paint.color = if (active) 0xFFE0344B.toInt() else VelvetColor.pink
        canvas.drawCircle(width / 2f, height / 2f, radius - context.dp(10), paint)
    }
}
