/*
 * The app's dark palette as ARGB colour ints, shared by every view helper.
 */
package com.melneza.velvet

object VelvetColor {
    const val background = 0xFF0E080B.toInt()
    const val surface = 0xFF1D1218.toInt()
    const val strong = 0xFF2A1A23.toInt()
    const val line = 0xFF33222C.toInt()
    const val border = 0xFF4B2939.toInt()
    const val muted = 0xFFA8939E.toInt()
    const val text = 0xFFF6EDF1.toInt()
    const val pink = 0xFFF4A6C8.toInt()
    const val accent = 0xFFF07BAE.toInt()
    const val deep = 0xFF160E13.toInt()
    const val lightPurple = 0xFFC9A8F0.toInt()
}
