/*
 * Shows one checkbox for the physical-keyboard override, filled in from SettingsStore; the button
 * writes the checked state back, shows a toast and closes the screen.
 */
package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.Toast
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.SettingsStore

class ExternalKeyboardMoreActivity : ColorableSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_keyboard_more)
        title = "Внешняя клавиатура — ещё"

        val override = findViewById<CheckBox>(R.id.physicalKeyboardOverrideCheckbox)
        override.isChecked = SettingsStore.isPhysicalKeyboardOverrideEnabled(this)

        // The setting is written only here, so leaving with Back discards any change to the
        // checkbox.
        findViewById<Button>(R.id.savePhysicalKeyboardOverrideButton).setOnClickListener {
            SettingsStore.setPhysicalKeyboardOverrideEnabled(this, override.isChecked)
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

}
