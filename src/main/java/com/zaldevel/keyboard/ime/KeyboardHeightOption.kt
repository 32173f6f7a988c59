/*
 * Preset keyboard heights in dp, each paired with a Russian display label.
 */
package com.zaldevel.keyboard.ime

enum class KeyboardHeightOption(val dp: Int, val label: String) {
    SMALL(220, "Маленькая"),
    MEDIUM(280, "Средняя"),
    LARGE(340, "Большая")
}
