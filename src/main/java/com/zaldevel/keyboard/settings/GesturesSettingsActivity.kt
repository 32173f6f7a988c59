/*
 * Shows each GestureDirection as a button labelled with its assigned action, or with an unassigned
 * text, and lets the user pick a new action from a dialog. The choice is written to SettingsStore
 * right away, and the list is rebuilt from storage so that the buttons show the saved values.
 */
package com.zaldevel.keyboard.settings

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.Toast

import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.GestureDirection
import com.zaldevel.keyboard.ime.KeyCustomization
import com.zaldevel.keyboard.ime.SettingsStore

class GesturesSettingsActivity : ColorableSettingsActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gestures_settings)
        title = "Жесты"
        rebuild()
    }

    private fun rebuild() {
        val container = findViewById<LinearLayout>(R.id.container)
        // Clearing first lets rebuild run again after each assignment without duplicating rows.
        container.removeAllViews()
        val ctx = this

        for (dir in GestureDirection.values()) {
            val current = SettingsStore.getGestureAction(ctx, dir)
            val row = Button(ctx)
            val valueText = current?.let { KeyCustomization.labelFor(it) } ?: "не назначено"
            row.text = "${dir.label}: $valueText"
            row.setOnClickListener { showAssignDialog(dir) }
            container.addView(row)
        }
    }

    private fun showAssignDialog(direction: GestureDirection) {
        val ctx = this
        val all = KeyCustomization.gestureAssignableActions()
        // Index 0 is the unassigned entry, so dialog position i maps to all[i - 1]; for example i
        // = 3 picks all[2], and i = 0 stores null.
        val labels = listOf("Не назначено") + all.map { KeyCustomization.labelFor(it) }
        AlertDialog.Builder(ctx)
            .setTitle("${direction.label} — выберите кнопку")
            .setItems(labels.toTypedArray()) { _: DialogInterface, i: Int ->
                val action = if (i == 0) null else all[i - 1]
                SettingsStore.setGestureAction(ctx, direction, action)
                Toast.makeText(ctx, "Сохранено", Toast.LENGTH_SHORT).show()
                // Re-reads every direction from SettingsStore so that the button labels reflect
                // the new assignment.
                rebuild()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
