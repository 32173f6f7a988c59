/*
 * Builds an editing form with one block per stored clipboard cell, each holding a heading, a
 * multi-line content field, a comment field and a button that clears that cell's fields. The
 * content and comment fields go into two lists in cell order, so the save handler can pair list
 * index i with cell i and pass both texts to SettingsStore.setClipboardCell. Nothing is stored
 * until Save is pressed; Save then shows a toast and closes the screen. Window and text colours
 * come from ColorableSettingsActivity after creation.
 */
package com.zaldevel.keyboard.settings

import android.graphics.Typeface
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.SettingsStore

class ClipboardCellsSettingsActivity : ColorableSettingsActivity() {
    /**
     * Filled in the same order as the cells, one entry per cell, alongside commentInputs; the save
     * loop relies on index i in both lists meaning cell i.
     */
    private val contentInputs = mutableListOf<EditText>()
    private val commentInputs = mutableListOf<EditText>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_clipboard_cells_settings)
        title = "Редактирование ячеек"

        val container = findViewById<LinearLayout>(R.id.clipboardCellsContainer)
        val saveButton = findViewById<Button>(R.id.saveClipboardCellsButton)
        val cells = SettingsStore.getClipboardCells(this)

        // One block is built per cell, so if getClipboardCells returns an empty list, the screen
        // shows only the save button and saving writes nothing.
        cells.forEachIndexed { index, cell ->
            val cellLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                // These padding values are raw pixels, not dp, so the visual gap changes with
                // screen density.
                setPadding(0, 24, 0, 0)

                addView(TextView(context).apply {
                    text = "Ячейка ${index + 1}"
                    textSize = 18f
                    setTypeface(typeface, Typeface.BOLD)
                })

                addView(TextView(context).apply {
                    text = "Содержимое"
                    textSize = 14f
                    setPadding(0, 8, 0, 0)
                })

                val contentInput = EditText(context).apply {
                    setText(cell.content)
                    minLines = 2
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
                }
                addView(contentInput)
                contentInputs.add(contentInput)

                addView(TextView(context).apply {
                    text = "Комментарий"
                    textSize = 14f
                    setPadding(0, 12, 0, 0)
                })

                val commentInput = EditText(context).apply {
                    setText(cell.comment)
                }
                addView(commentInput)
                commentInputs.add(commentInput)

                addView(Button(context).apply {
                    text = "Очистить ячейку ${index + 1}"
                    // Clearing only empties the two fields; the stored cell keeps its old text
                    // until Save writes the empty strings.
                    setOnClickListener {
                        contentInput.setText("")
                        commentInput.setText("")
                    }
                })
            }
            container.addView(cellLayout)
        }

        saveButton.setOnClickListener {
            // cells.size matches both list sizes because each cell added exactly one field to each
            // list; with three cells, indices 0, 1 and 2 are written.
            repeat(cells.size) { index ->
                SettingsStore.setClipboardCell(
                    this,
                    index,
                    contentInputs[index].text.toString(),
                    commentInputs[index].text.toString()
                )
            }
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

}
