/*
 * Pairs a key action and its display label with its group.
 */
package com.zaldevel.keyboard.ime

data class CustomizableKeyInfo(val action: KeyAction, val label: String, val group: CustomizableGroup)
