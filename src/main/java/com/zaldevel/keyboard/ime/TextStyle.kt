/*
 * Text styling modes, each with a Russian label; next() steps through them in declaration order
 * and wraps from the last one back to NONE.
 */
package com.zaldevel.keyboard.ime

enum class TextStyle {
    NONE,
    BUSINESS,
    JOKING,
    TECHNICAL,
    ANGRY,
    EMOJI,
    TRANSLATE_EN,
    JOKING_EMOJI,
    ANGRY_EMOJI,
    SHARP_HUMOR,
    SHARP_HUMOR_EMOJI;

    val label: String get() = when (this) {
        NONE -> "без стилизации"
        BUSINESS -> "деловой"
        JOKING -> "шуточный"
        TECHNICAL -> "технический"
        ANGRY -> "злой"
        EMOJI -> "добавить смайлики"
        TRANSLATE_EN -> "перевод на английский"
        JOKING_EMOJI -> "шуточный + смайлики"
        ANGRY_EMOJI -> "злой + смайлики"
        SHARP_HUMOR -> "острый юмор"
        SHARP_HUMOR_EMOJI -> "острый юмор + смайлики"
    }

    /**
     * Adds one to the ordinal, modulo the constant count: SHARP_HUMOR_EMOJI has ordinal 10 of 11,
     * so (10+1)%11 = 0 gives NONE. Reordering the constants changes the cycle.
     */
    fun next(): TextStyle = values()[(ordinal + 1) % values().size]
}
