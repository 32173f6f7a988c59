/*
 * Lists the label colors a user can pick. Each entry pairs a color int, parsed from its hex string
 * when the enum is first loaded, with a settings label and outline, bold and large-text flags, and
 * the plain entries leave all three flags false through the defaults.
 */
package com.zaldevel.keyboard.ime

import android.graphics.Color

/** Pickable label colors plus large bold presets without the outline.
 *  Each option carries a human-visible [label] for the settings UI. */
enum class FontColorOption(
    val colorInt: Int,
    val label: String,
    val noBorder: Boolean = false,
    /** When set, labels are drawn bold. */
    val bold: Boolean = false,
    /** When set, labels are drawn with a larger text size. */
    val largeText: Boolean = false,
) {
    RED(Color.parseColor("#E53935"), "Красный"),
    BLACK(Color.parseColor("#000000"), "Чёрный"),
    WHITE(Color.parseColor("#FFFFFF"), "Белый"),
    YELLOW(Color.parseColor("#FFEB3B"), "Жёлтый"),
    GREEN(Color.parseColor("#43A047"), "Зелёный"),
    /**
     * The two preset entries switch on all three flags together, so no outline, bold and larger
     * text always come as one choice.
     */
    BLACK_BOLD_NO_BORDER(Color.parseColor("#000000"), "Чёрный, крупный без обрамления", noBorder = true, bold = true, largeText = true),
    WHITE_BOLD_NO_BORDER(Color.parseColor("#FFFFFF"), "Белый, крупный без обрамления", noBorder = true, bold = true, largeText = true),
}
