/*
 * One key's action, label, optional output character, relative width and display flags.
 */
package com.zaldevel.keyboard.ime

data class KeyDef(
    val action: KeyAction,
    val label: String,
    val description: String,
    val output: Char? = null,
    val widthWeight: Float = 1f,
    val isToggleOn: Boolean = false,
    val hasLongPress: Boolean = false
)
