/*
 * Serves physical keyboards in two ways: it decides whether a captured key and meta state may be
 * saved as a hotkey and renders that combo as text, and it translates a physical key to the
 * character it types in the English or Russian layout. The character mapping rests on parallel
 * tables, where a key code's index in one list picks the character at the same index in the
 * matching strings, so each list and its strings must keep the same order and length. Lookups try
 * the digit row, then letters, then symbol keys, then the grave and slash keys.
 */
package com.zaldevel.keyboard.ime

import android.view.KeyEvent

/**
 * Constants and helpers for hotkey capture and physical keyboard mapping.
 */

/**
 * Meta-state bits relevant for hotkeys: Ctrl, Alt, Shift and Meta.
 */
const val HOTKEY_META_MASK: Int = KeyEvent.META_CTRL_ON or
    KeyEvent.META_ALT_ON or
    KeyEvent.META_SHIFT_ON or
    /**
     * formatHotkeyCombo tests this same literal bit again, so the two places change together.
     */
    0x1_0000 // META_META_ON

/** Keys that are bare modifiers. */
val HOTKEY_MODIFIER_KEY_CODES: Set<Int> = setOf(
    KeyEvent.KEYCODE_CTRL_LEFT,  // 113
    KeyEvent.KEYCODE_CTRL_RIGHT, // 114
    KeyEvent.KEYCODE_SHIFT_LEFT, // 59
    KeyEvent.KEYCODE_SHIFT_RIGHT,// 60
    KeyEvent.KEYCODE_ALT_LEFT,   // 57
    KeyEvent.KEYCODE_ALT_RIGHT,  // 58
    KeyEvent.KEYCODE_META_LEFT,  // 117
    KeyEvent.KEYCODE_META_RIGHT, // 118
)

/**
 * Keys that may be bound WITHOUT any modifiers held. These are "special" keys
 * (arrows, F-row, Home/End, etc.); plain letters/digits are not listed, so
 * they stay usable for typing.
 */
val HOTKEY_SAFE_WITHOUT_MODIFIER: Set<Int> = setOf(
    KeyEvent.KEYCODE_DPAD_UP,        // 19
    KeyEvent.KEYCODE_DPAD_DOWN,      // 20
    KeyEvent.KEYCODE_DPAD_LEFT,      // 21
    KeyEvent.KEYCODE_DPAD_RIGHT,     // 22
    KeyEvent.KEYCODE_PAGE_UP,        // 92
    KeyEvent.KEYCODE_PAGE_DOWN,      // 93
    KeyEvent.KEYCODE_MOVE_HOME,      // 122
    KeyEvent.KEYCODE_MOVE_END,       // 123
    KeyEvent.KEYCODE_INSERT,         // 124
    KeyEvent.KEYCODE_FORWARD_DEL,    // 112
    KeyEvent.KEYCODE_ESCAPE,         // 111
    KeyEvent.KEYCODE_MENU,           // 82
    KeyEvent.KEYCODE_CAPS_LOCK,      // 115
    KeyEvent.KEYCODE_SCROLL_LOCK,    // 116
    KeyEvent.KEYCODE_NUM_LOCK,       // 143
    KeyEvent.KEYCODE_F1,             // 131
    KeyEvent.KEYCODE_F2,             // 132
    KeyEvent.KEYCODE_F3,             // 133
    KeyEvent.KEYCODE_F4,             // 134
    KeyEvent.KEYCODE_F5,             // 135
    KeyEvent.KEYCODE_F6,             // 136
    KeyEvent.KEYCODE_F7,             // 137
    KeyEvent.KEYCODE_F8,             // 138
    KeyEvent.KEYCODE_F9,             // 139
    KeyEvent.KEYCODE_F10,            // 140
    KeyEvent.KEYCODE_F11,            // 141
    KeyEvent.KEYCODE_F12,            // 142
)

/** Formats a key code and meta state as a readable combo such as "Ctrl+Alt+A". */
fun formatHotkeyCombo(keyCode: Int, metaState: Int): String {
    // Modifier names are always added in the fixed order Ctrl, Alt, Shift, Meta, whatever order
    // they were pressed in; e.g. KEYCODE_A with META_CTRL_ON and META_SHIFT_ON gives
    // "Ctrl+Shift+A".
    val parts = mutableListOf<String>()
    if (metaState and KeyEvent.META_CTRL_ON != 0) parts.add("Ctrl")
    if (metaState and KeyEvent.META_ALT_ON != 0) parts.add("Alt")
    if (metaState and KeyEvent.META_SHIFT_ON != 0) parts.add("Shift")
    if (metaState and 0x1_0000 != 0) parts.add("Meta")
    // A bare modifier key appears only through its meta bits, so Ctrl pressed alone with
    // META_CTRL_ON set yields "Ctrl", not "Ctrl+CTRL_LEFT".
    if (keyCode !in HOTKEY_MODIFIER_KEY_CODES) {
        val name = KeyEvent.keyCodeToString(keyCode).removePrefix("KEYCODE_")
        parts.add(name)
    }
    // The "?" fallback covers a modifier key code reported with a zero meta state.
    return if (parts.isEmpty()) "?" else parts.joinToString("+")
}

/**
 * Returns true if the combo is safe to save as a hotkey: any modifier is held,
 * the key itself is a modifier, or it is one of [HOTKEY_SAFE_WITHOUT_MODIFIER].
 */
fun isSafeHotkeyCombo(keyCode: Int, metaState: Int): Boolean {
    // Any nonzero meta state passes, including bits outside HOTKEY_META_MASK, while a plain letter
    // or digit with no meta state returns false.
    return metaState != 0 || keyCode in HOTKEY_MODIFIER_KEY_CODES ||
        keyCode in HOTKEY_SAFE_WITHOUT_MODIFIER
}

// ----- Physical-key-based character mapping -----

/** Letter keys in the order of [PHYSICAL_LETTER_ROW_KEY_CODES] for EN and RU layouts. */
private const val PHYSICAL_LETTER_ROW_ENGLISH    = "qwertyuiopasdfghjklzxcvbnm"
/**
 * Both rows are 26 characters long and line up with the 26 entries of
 * PHYSICAL_LETTER_ROW_KEY_CODES. ж and э are left out because they sit on symbol keys covered by
 * PHYSICAL_EXTRA_RUSSIAN.
 */
private const val PHYSICAL_LETTER_ROW_RUSSIAN    = "йцукенгшщзфывапролдячсмить"
/** Characters of the [ ] ; ' , . keys in both language layouts. */
private const val PHYSICAL_EXTRA_ENGLISH         = "[];',."
private const val PHYSICAL_EXTRA_ENGLISH_SHIFT   = "{}:\"<>"
/**
 * Russian has no shifted string here, and shift is applied with uppercaseChar instead. English
 * needs a separate shifted string because its symbols have no case.
 */
private const val PHYSICAL_EXTRA_RUSSIAN         = "хъжэбю"
/** `/~ key (KEYCODE_GRAVE). */
private const val PHYSICAL_GRAVE_ENGLISH         = '`'
private const val PHYSICAL_GRAVE_ENGLISH_SHIFT  = '~'
private const val PHYSICAL_GRAVE_RUSSIAN         = 'ё'
/** Slash key (KEYCODE_SLASH) — period/comma on RU, slash/? on EN. */
private const val PHYSICAL_SLASH_RUSSIAN         = '.'
private const val PHYSICAL_SLASH_RUSSIAN_SHIFT  = ','
private const val PHYSICAL_SLASH_ENGLISH         = '/'
private const val PHYSICAL_SLASH_ENGLISH_SHIFT  = '?'

/** Key codes for letters: q w e r t y u i o p a s d f g h j k l z x c v b n m */
val PHYSICAL_LETTER_ROW_KEY_CODES: List<Int> = listOf(
    KeyEvent.KEYCODE_Q, KeyEvent.KEYCODE_W, KeyEvent.KEYCODE_E, KeyEvent.KEYCODE_R,
    KeyEvent.KEYCODE_T, KeyEvent.KEYCODE_Y, KeyEvent.KEYCODE_U, KeyEvent.KEYCODE_I,
    KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_A, KeyEvent.KEYCODE_S,
    KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_F, KeyEvent.KEYCODE_G, KeyEvent.KEYCODE_H,
    KeyEvent.KEYCODE_J, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_L,
    KeyEvent.KEYCODE_Z, KeyEvent.KEYCODE_X, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_V,
    KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_N, KeyEvent.KEYCODE_M,
)
/** Key codes for the symbol keys: [ ] ; ' , . */
val PHYSICAL_EXTRA_KEY_CODES: List<Int> = listOf(
    KeyEvent.KEYCODE_LEFT_BRACKET, KeyEvent.KEYCODE_RIGHT_BRACKET,
    KeyEvent.KEYCODE_SEMICOLON, KeyEvent.KEYCODE_APOSTROPHE,
    KeyEvent.KEYCODE_COMMA, KeyEvent.KEYCODE_PERIOD,
)

/** Digit row key codes in glyph order: 1 2 3 4 5 6 7 8 9 0 - = */
val PHYSICAL_DIGIT_ROW_KEY_CODES: List<Int> = listOf(
    KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3,
    KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6,
    KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9,
    KeyEvent.KEYCODE_0,
    KeyEvent.KEYCODE_MINUS, KeyEvent.KEYCODE_EQUALS,
)

/**
 * All three strings are 12 characters long and are indexed like PHYSICAL_DIGIT_ROW_KEY_CODES.
 * Shift picks a layout-specific string, while the unshifted row is shared.
 */
private const val PHYSICAL_DIGIT_ROW_BASE          = "1234567890-="
private const val PHYSICAL_DIGIT_ROW_SHIFT_ENGLISH = "!@#\$%^&*()_+"
private const val PHYSICAL_DIGIT_ROW_SHIFT_RUSSIAN = "!\"№;%:?*()_+"

/**
 * Resolves a physical key code + shift state + current language to the
 * character that key produces, or null for unmapped keys.
 */
fun physicalLetterFor(keyCode: Int, isRussian: Boolean, shiftHeld: Boolean): Char? {
    // Each return inside these inline let blocks exits physicalLetterFor itself, so a key found in
    // one table never reaches the later checks. Example: KEYCODE_3 is index 2, giving '3', or with
    // shift '#' in English and '№' in Russian.
    PHYSICAL_DIGIT_ROW_KEY_CODES.indexOf(keyCode).takeIf { it != -1 }?.let { idx ->
        if (!shiftHeld) return PHYSICAL_DIGIT_ROW_BASE.getOrNull(idx)
        val src = if (isRussian) PHYSICAL_DIGIT_ROW_SHIFT_RUSSIAN else PHYSICAL_DIGIT_ROW_SHIFT_ENGLISH
        return src.getOrNull(idx)
    }
    // e.g. KEYCODE_Q is index 0, giving 'q' or 'Q' in English and 'й' or 'Й' in Russian.
    PHYSICAL_LETTER_ROW_KEY_CODES.indexOf(keyCode).takeIf { it != -1 }?.let { idx ->
        val src = if (isRussian) PHYSICAL_LETTER_ROW_RUSSIAN else PHYSICAL_LETTER_ROW_ENGLISH
        val raw = src.getOrNull(idx) ?: return null
        return if (shiftHeld) raw.uppercaseChar() else raw
    }
    // e.g. KEYCODE_SEMICOLON is index 2, giving ';' or ':' in English and 'ж' or 'Ж' in Russian.
    PHYSICAL_EXTRA_KEY_CODES.indexOf(keyCode).takeIf { it != -1 }?.let { idx ->
        return if (isRussian) {
            val raw = PHYSICAL_EXTRA_RUSSIAN.getOrNull(idx) ?: return null
            if (shiftHeld) raw.uppercaseChar() else raw
        } else {
            val base = PHYSICAL_EXTRA_ENGLISH
            val shift = PHYSICAL_EXTRA_ENGLISH_SHIFT
            if (shiftHeld) shift.getOrNull(idx) else base.getOrNull(idx)
        }
    }
    // Remaining keys are matched one by one. In Russian the grave key gives 'ё', or 'Ё' with
    // shift, and slash gives '.', or ',' with shift; any other key code yields null.
    return when (keyCode) {
        KeyEvent.KEYCODE_GRAVE ->
            if (isRussian && shiftHeld) PHYSICAL_GRAVE_RUSSIAN.uppercaseChar()
            else if (isRussian) PHYSICAL_GRAVE_RUSSIAN
            else if (shiftHeld) PHYSICAL_GRAVE_ENGLISH_SHIFT else PHYSICAL_GRAVE_ENGLISH
        KeyEvent.KEYCODE_SLASH ->
            if (isRussian && shiftHeld) PHYSICAL_SLASH_RUSSIAN_SHIFT
            else if (isRussian) PHYSICAL_SLASH_RUSSIAN
            else if (shiftHeld) PHYSICAL_SLASH_ENGLISH_SHIFT else PHYSICAL_SLASH_ENGLISH
        else -> null
    }
}
