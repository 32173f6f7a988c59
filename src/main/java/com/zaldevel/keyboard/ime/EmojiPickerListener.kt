/*
 * Callbacks through which the emoji picker reports a chosen emoji or a requested screen switch.
 */
package com.zaldevel.keyboard.ime

interface EmojiPickerListener {
    fun onEmojiSelected(emoji: String)
    fun onBackToKeyboardRequested()
    fun onEmojiSearchRequested()
}
