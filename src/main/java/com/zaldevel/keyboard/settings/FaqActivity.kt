/*
 * Builds the FAQ screen in code, without a layout file: a vertical LinearLayout inside a
 * ScrollView with one button per AboutContent.FAQ_ITEMS entry. Tapping a button opens
 * SimpleTextActivity, passing the question as the title and the headings and bodies as two
 * single-element lists.
 */
package com.zaldevel.keyboard.settings

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView

/** Список часто задаваемых вопросов: каждый — отдельная кнопка, открывающая ответ в
    [SimpleTextActivity]. Вопросы берутся из [AboutContent.FAQ_ITEMS]. */
class FaqActivity : ColorableSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Ответы на вопросы"

        // Converts dp to pixels: at density 2.0, 24 dp becomes 48 px and 8 dp becomes 16 px.
        val padding = (24 * resources.displayMetrics.density).toInt()
        val spacing = (8 * resources.displayMetrics.density).toInt()
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, padding)
        }
        AboutContent.FAQ_ITEMS.forEach { item ->
            root.addView(
                Button(this).apply {
                    text = item.question
                    // Turns off button capitalisation so questions appear exactly as written.
                    isAllCaps = false
                    setOnClickListener {
                        startActivity(
                            Intent(this@FaqActivity, SimpleTextActivity::class.java)
                                .putExtra("extra_title", item.question)
                                .putStringArrayListExtra(
                                    "extra_headings",
                                    arrayListOf(""),
                                )
                                .putStringArrayListExtra("extra_bodies", arrayListOf(item.answer)),
                        )
                    }
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = spacing },
            )
        }
        // Content is set only after every button is added, so onPostCreate in the base class sees
        // the full view tree when it applies colours.
        setContentView(ScrollView(this).apply { addView(root) })
    }
}
