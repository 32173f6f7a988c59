/*
 * Key grid as a list of rows, plus optional key pairs for the bottom-left and bottom-right stacks.
 */
package com.zaldevel.keyboard.ime

data class KeyboardLayout(
    val rows: List<KeyRow>,
    val bottomLeftStack: Pair<KeyDef, KeyDef>? = null,
    val bottomRightStack: Pair<KeyDef, KeyDef>? = null
)
