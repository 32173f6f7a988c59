/*
 * Lists emoji picker background choices, each a color with a label; EmojiPickerView switches to
 * black text only for WHITE.
 */
package com.zaldevel.keyboard.ime

import android.graphics.Color

enum class EmojiBackgroundOption(val colorInt: Int, val label: String) {
    BLACK (Color.parseColor("#000000"), "Чёрный"),
    WHITE (Color.parseColor("#FFFFFF"), "Белый"),
    DARK_BLUE (Color.parseColor("#0D1B3E"), "Тёмно-синий"),
    GREEN (Color.parseColor("#1B5E20"), "Зелёный"),
}
