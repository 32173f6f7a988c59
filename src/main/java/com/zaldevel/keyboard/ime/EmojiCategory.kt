/*
 * Emoji categories with display labels; declaration order sets the order of the picker's category
 * buttons.
 */
package com.zaldevel.keyboard.ime

enum class EmojiCategory(val label: String) {
    PEOPLE("Люди"),
    ANIMALS("Животные"),
    NATURE("Природа"),
    GESTURES("Непристойные жесты"),
    SYMBOLS("Спецсимволы"),
    FANTASY("Фэнтези"),
    FOOD("Еда"),
}
