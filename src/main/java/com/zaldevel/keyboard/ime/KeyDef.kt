package com.zaldevel.keyboard.ime

data class KeyDef(
    val action: KeyAction,
    val label: String,
    val contentDescription: String,
    val character: Char? = null,
    val widthWeight: Float = 1f,
    val isActive: Boolean = false,
    val hasLongPress: Boolean = false
)
