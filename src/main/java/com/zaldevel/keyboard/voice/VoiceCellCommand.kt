/*
 * Turns a spoken Russian cell command into a 1-based cell index, or null. tokenize lowercases the
 * text, treats "ё" as "е", turns punctuation into spaces and splits letter runs from digit runs.
 * parse then needs a command word, any number of filler words, and then a number given as digits
 * or as a word from NUMBER_WORDS. After a digit number it allows one ordinal ending, and nothing
 * may follow.
 */
package com.zaldevel.keyboard.voice

import java.util.Locale

object VoiceCellCommand {

    private val COMMAND_WORDS = setOf("ячейка", "ячейку", "ячейке", "ячейки")
    private val FILLER_WORDS = setOf("номер", "№")

    private val NUMBER_WORDS = mapOf(
        "один" to 1, "одна" to 1, "одну" to 1, "первая" to 1, "первую" to 1,
        "два" to 2, "две" to 2, "вторая" to 2, "вторую" to 2,
        "три" to 3, "третья" to 3, "третью" to 3,
        "четыре" to 4, "четвертая" to 4, "четвертую" to 4,
        "пять" to 5, "пятая" to 5, "пятую" to 5,
        "шесть" to 6, "шестая" to 6, "шестую" to 6,
        "семь" to 7, "седьмая" to 7, "седьмую" to 7,
        "восемь" to 8, "восьмая" to 8, "восьмую" to 8,
        "девять" to 9, "девятая" to 9, "девятую" to 9,
        "десять" to 10, "десятая" to 10, "десятую" to 10,
    )

    private val ORDINAL_SUFFIXES = setOf("я", "ю", "ая", "ую", "ья", "ью")

    /** "ячейка 7", "ячейку семь", "ячейка номер 7". Returns 1-based cell index or null. */
    fun parse(text: String, maxCell: Int): Int? {
        val tokens = tokenize(text)
        // A bare command word such as "ячейка" returns null, since the number token is required.
        if (tokens.size < 2 || tokens[0] !in COMMAND_WORDS) return null

        var i = 1
        while (i < tokens.size && tokens[i] in FILLER_WORDS) i++
        if (i >= tokens.size) return null

        // Digits are tried first, then number words, which only cover 1 to 10, so higher cells
        // must be spoken as digits.
        val n = tokens[i].toIntOrNull() ?: NUMBER_WORDS[tokens[i]] ?: return null
        // A digit may be followed by an ordinal ending split off by tokenize, e.g. "7-я".
        val end = if (i + 1 < tokens.size && tokens[i + 1] in ORDINAL_SUFFIXES && tokens[i].toIntOrNull() != null) {
            i + 2
        } else {
            i + 1
        }
        // Any leftover token rejects the whole command, e.g. "ячейка 7 8" returns null instead of
        // 7.
        if (end != tokens.size) return null
        // Numbers outside 1..maxCell give null; if maxCell is below 1, every input gives null.
        return n.takeIf { it in 1..maxCell }
    }

    private fun tokenize(text: String): List<String> {
        val builder = StringBuilder()
        val normalized = text.lowercase(Locale.ROOT)
            .replace('ё', 'е')
            .replace("№", " номер ")
        var prev: Char? = null
        for (ch0 in normalized) {
            val ch = if (ch0.isLetterOrDigit()) ch0 else ' '
            // A space is added where a letter meets a digit, so "7я" and "7-я" both yield "7",
            // "я".
            if (prev != null && ch != ' ' && prev != ' ' &&
                prev.isDigit() != ch.isDigit() &&
                (prev.isLetter() || ch.isLetter())
            ) {
                builder.append(' ')
            }
            builder.append(ch)
            prev = ch
        }
        return builder.toString().split(' ').filter { it.isNotEmpty() }
    }
}
