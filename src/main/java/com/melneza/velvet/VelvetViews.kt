/*
 * Builds Android views in code, with every size given in dp and scaled to pixels through dp. The
 * layout, drawable and text helpers are the base layer, and button, input and icon are built from
 * them. For example, button combines label, pad and ripple, and ripple reuses shape for both its
 * visible layer and its mask. Negative sizes passed to place skip scaling, so the LayoutParams
 * constants MATCH_PARENT (-1) and WRAP_CONTENT (-2) pass through unchanged.
 */
package com.melneza.velvet

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Rounds to the nearest pixel, so at density 2.75 a value of 3 becomes 8.25 and then 8.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).roundToInt()

internal fun Context.column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
internal fun Context.row() = LinearLayout(this).apply {
  orientation = LinearLayout.HORIZONTAL
  gravity = Gravity.CENTER_VERTICAL
}

internal fun FrameLayout.place(
  view: View,
  width: Int,
  height: Int,
  gravity: Int,
  x: Int = 0,
  y: Int = 0,
) {
  // Each margin is applied to both sides of its axis, so x and y inset the view from both edges,
  // not only the gravity edge.
  addView(
    view,
    FrameLayout.LayoutParams(
      if (width < 0) width else context.dp(width),
      if (height < 0) height else context.dp(height),
      gravity,
    ).apply {
      leftMargin = context.dp(x)
      rightMargin = context.dp(x)
      topMargin = context.dp(y)
      bottomMargin = context.dp(y)
    },
  )
}

/**
 * Right and bottom default to left and top, so pad(17, 7) gives 17dp horizontally and 7dp
 * vertically.
 */
internal fun View.pad(left: Int, top: Int, right: Int = left, bottom: Int = top) =
  setPadding(context.dp(left), context.dp(top), context.dp(right), context.dp(bottom))

internal fun Context.shape(fill: Int, radius: Int, border: Int = 0) = GradientDrawable().apply {
  setColor(fill)
  cornerRadius = dp(radius).toFloat()
  // Here border is a colour, not a width, and 0 means no stroke is drawn; any stroke is always 1dp
  // wide.
  if (border != 0) setStroke(dp(1), border)
}

internal fun Context.ripple(fill: Int, radius: Int, border: Int = 0): RippleDrawable =
  RippleDrawable(
    ColorStateList.valueOf(0x24ffffff),
    shape(fill, radius, border),
    shape(Color.WHITE, radius),
  )

internal fun Context.label(text: String, size: Float, color: Int = VelvetColor.text, bold: Boolean = false) =
  TextView(this).apply {
    this.text = text
    textSize = size
    setTextColor(color)
    // Dropping the font padding lets the view's height follow the glyphs, which keeps minHeight
    // and padding exact.
    includeFontPadding = false
    if (bold) setTypeface(null, Typeface.BOLD)
  }

internal fun Context.display(text: String, size: Float) = label(text, size).apply {
  // A label with the bundled serif font, used for display text.
  typeface = resources.getFont(R.font.cormorant_garamond)
}

internal fun Context.button(text: String, primary: Boolean = false, action: () -> Unit) =
  label(text, 14f, if (primary) VelvetColor.deep else VelvetColor.text, true).apply {
    gravity = Gravity.CENTER
    minHeight = dp(45)
    pad(17, 7)
    // Primary buttons get the accent fill with no border, while the others get the strong fill
    // with a border.
    background = ripple(if (primary) VelvetColor.accent else VelvetColor.strong, 28, if (primary) 0 else VelvetColor.border)
    isFocusable = true
    setOnClickListener { action() }
  }

internal fun Context.input(hint: String, password: Boolean = false): EditText =
  EditText(this).apply {
    this.hint = hint
    contentDescription = hint
    setTextColor(VelvetColor.text)
    setHintTextColor(VelvetColor.muted)
    textSize = 16f
    pad(14, 9)
    minHeight = dp(44)
    background = shape(VelvetColor.surface, 19, VelvetColor.border)
    if (password) {
      inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
      // Applying the password input type can switch the font, so the default typeface is set again
      // afterwards.
      typeface = Typeface.DEFAULT
    }
  }

/**
 * Adds only vertical space, and its 1px width takes no noticeable room.
 */
internal fun LinearLayout.spacer(height: Int) = addView(View(context), LinearLayout.LayoutParams(1, context.dp(height)))

internal fun Context.icon(
  symbol: String,
  description: String,
  fill: Int = 0,
  ink: Int = VelvetColor.pink,
  action: (() -> Unit)? = null,
) = VelvetIcon(this, symbol, description, ink, fill).also { view -> action?.let { callback -> view.setOnClickListener { callback() } } }
