/*
 * Builds a read-only text screen entirely from intent extras: a title plus parallel lists of
 * headings and bodies. These are laid out in code as paragraphs with bold headings, in a vertical
 * LinearLayout wrapped in a ScrollView.
 */
package com.zaldevel.keyboard.settings

import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Generic "title + scrollable text" screen backed by extras. */
class SimpleTextActivity : ColorableSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing list extras become empty lists, and the screen then shows only the title and
        // padding.
        val headings = intent.getStringArrayListExtra(EXTRA_HEADINGS) ?: arrayListOf()
        val bodies = intent.getStringArrayListExtra(EXTRA_BODIES) ?: arrayListOf()

        // Converts dp to pixels: at density 2.0, 24 becomes 48 px of padding and 20 becomes 40 px
        // of spacing.
        val padH = (24 * resources.displayMetrics.density).toInt()
        val spacing = (20 * resources.displayMetrics.density).toInt()

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padH, padH, padH, padH)
        }

        // Bodies set the number of paragraphs and headings pair with them by index, so extra
        // headings are ignored and a missing or empty heading gives a paragraph with no heading.
        bodies.forEachIndexed { index, body ->
            val heading = headings.getOrNull(index)?.takeIf { it.isNotEmpty() }
            val combined = if (heading != null) "$heading\n$body" else body
            val spannable = SpannableString(combined)
            if (heading != null) {
                // Bold covers only the heading characters, from 0 up to heading.length, and stops
                // before the newline; the exclusive flags keep it from spreading to text inserted
                // at either edge.
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    heading.length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }

            content.addView(
                TextView(this).apply {
                    text = spannable
                    textSize = 16f
                    isFocusable = true
                },
            )

            // Spacers go only between paragraphs, so none follows the last one.
            if (index != bodies.lastIndex) {
                content.addView(
                    View(this).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            spacing,
                        )
                    },
                )
            }
        }

        val scroll = ScrollView(this).apply { addView(content) }
        setContentView(scroll)
        setTitle(intent.getStringExtra(EXTRA_TITLE).orEmpty())
    }

    companion object {
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_HEADINGS = "extra_headings"
        const val EXTRA_BODIES = "extra_bodies"
    }
}
