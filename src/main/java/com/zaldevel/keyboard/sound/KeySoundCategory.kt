package com.zaldevel.keyboard.sound

/** Группа клавиш, у которой свой звук нажатия. */
enum class KeySoundCategory {
    LETTERS_SYMBOLS,
    ENTER,
    BACKSPACE,
    OTHER
}
