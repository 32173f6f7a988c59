/*
 * Names every action a keyboard key can trigger, and KeyCustomization refers to these values for
 * labels, grouping and gestures.
 */
package com.zaldevel.keyboard.ime

enum class KeyAction {
    CHARACTER, SPACE, BACKSPACE, ENTER, SHIFT, LANGUAGE_SWITCH, SYMBOLS, LETTERS,
    MORE_SYMBOLS, SETTINGS, EMOJI, VOICE_INPUT, COPY, PASTE,
    STYLE_TOGGLE, COMMA_OR_AT, AUTO_LETTERS_TOGGLE,
    SHOW_CLIPBOARD, CLIPBOARD_MENU, CLEAR_CLIPBOARD, CLEAR_EDITOR,
    SELECT_ALL_COPY,
}
