/*
 * Color choices for the settings window: each constant pairs an ARGB int with a Russian label. The
 * int is parsed from a hex string once, when the enum class loads.
 */
package com.zaldevel.keyboard.ime

import android.graphics.Color

enum class SettingsWindowColorOption(val colorInt: Int, val label: String) {
    RED(Color.parseColor("#E53935"), "Красный"),
    BLACK(Color.parseColor("#000000"), "Чёрный"),
    WHITE(Color.parseColor("#FFFFFF"), "Белый"),
    YELLOW(Color.parseColor("#FFD600"), "Жёлтый"),
    GREEN(Color.parseColor("#1B5E20"), "Зелёный")
}
