/*
 * Lists keyboard background choices, each pairing a background color and display label with key
 * border and key-pressed colors, which are equal in every entry.
 */
package com.zaldevel.keyboard.ime

import android.graphics.Color

enum class BackgroundColorOption(
    val colorInt: Int,
    val label: String,
    val keyBorderColorInt: Int,
    val keyPressedColorInt: Int,
) {
    BLACK (Color.parseColor("#1A1A1A"), "Чёрный", Color.parseColor("#FFD600"), Color.parseColor("#FFD600")),
    WHITE (Color.parseColor("#FFFFFF"), "Белый",  Color.parseColor("#FFD600"), Color.parseColor("#FFD600")),
    /**
     * Yellow is the one entry whose key colors take the dark shade.
     */
    YELLOW(Color.parseColor("#FFD600"), "Жёлтый", Color.parseColor("#1A1A1A"), Color.parseColor("#1A1A1A")),
    BLUE  (Color.parseColor("#0D47A1"), "Синий",  Color.parseColor("#FFD600"), Color.parseColor("#FFD600")),
}
