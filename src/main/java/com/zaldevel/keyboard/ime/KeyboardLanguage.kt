/*
 * Selectable keyboard languages, each carrying a Russian label for display.
 */
package com.zaldevel.keyboard.ime

enum class KeyboardLanguage(val label: String) {
    RUSSIAN("Русский"),
    ENGLISH("Английский"),
    UKRAINIAN("Украинский"),
    FRENCH("Французский")
}
