/*
 * Four swipe directions for key gestures, each mapped to a fixed Russian label through an
 * exhaustive when.
 */
package com.zaldevel.keyboard.ime

/**
 * Cardinal swipe direction used for per-key gesture bindings.
 */
enum class GestureDirection {
    UP, DOWN, LEFT, RIGHT;

    val label: String
        get() = when (this) {
            UP -> "Смахнуть вверх"
            DOWN -> "Смахнуть вниз"
            LEFT -> "Смахнуть влево"
            RIGHT -> "Смахнуть вправо"
        }
}
