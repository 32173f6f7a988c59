/*
 * Lets the user choose the keyboard background, font colour, emoji background and settings-window
 * colour from four spinners, plus a checkbox that turns window colouring on or off. Each spinner's
 * labels come from its enum's entries array in order, so a spinner position and an array index
 * always name the same option. The stored value is shown by its index, and on save the selected
 * position indexes back into the same array. All five values are written together, then a toast
 * appears and the screen closes. Window colouring is applied later by
 * ColorableSettingsActivity.onPostCreate, on screens created after saving.
 */
package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.Toast
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.BackgroundColorOption
import com.zaldevel.keyboard.ime.EmojiBackgroundOption
import com.zaldevel.keyboard.ime.FontColorOption
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.SettingsWindowColorOption

class ColorSchemeSettingsActivity : ColorableSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_color_scheme_settings)
        title = "Цветовые схемы"

        // The array is captured once so the adapter labels and the save lookup share one order:
        // the label at position i belongs to backgroundColors[i].
        val backgroundColors = BackgroundColorOption.entries.toTypedArray()
        val backgroundColorSpinner = findViewById<Spinner>(R.id.backgroundColorSpinner)
        backgroundColorSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, backgroundColors.map { it.label }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        // Selects the row whose position equals the stored option's index; if the stored option is
        // the third entry, position 2 is selected.
        backgroundColorSpinner.setSelection(backgroundColors.indexOf(SettingsStore.getBackgroundColor(this)))

        val fontColors = FontColorOption.entries.toTypedArray()
        val fontColorSpinner = findViewById<Spinner>(R.id.fontColorSpinner)
        fontColorSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, fontColors.map { it.label }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        fontColorSpinner.setSelection(fontColors.indexOf(SettingsStore.getFontColor(this)))

        val emojiBackgroundColors = EmojiBackgroundOption.entries.toTypedArray()
        val emojiBackgroundColorSpinner = findViewById<Spinner>(R.id.emojiBackgroundColorSpinner)
        emojiBackgroundColorSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, emojiBackgroundColors.map { it.label }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        emojiBackgroundColorSpinner.setSelection(emojiBackgroundColors.indexOf(SettingsStore.getEmojiBackgroundColor(this)))

        // The checkbox only records whether window colouring applies; the colour spinner below
        // stays usable either way and its choice is saved regardless.
        val settingsWindowColorCheckbox = findViewById<CheckBox>(R.id.settingsWindowColorCheckbox)
        settingsWindowColorCheckbox.isChecked = SettingsStore.isSettingsWindowColorEnabled(this)
        val settingsWindowColors = SettingsWindowColorOption.entries.toTypedArray()
        val settingsWindowColorSpinner = findViewById<Spinner>(R.id.settingsWindowColorSpinner)
        settingsWindowColorSpinner.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, settingsWindowColors.map { it.label }).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }
        settingsWindowColorSpinner.setSelection(settingsWindowColors.indexOf(SettingsStore.getSettingsWindowColor(this)))

        // Every setting is written on save, changed or not, so the stored state always matches
        // what the screen shows.
        findViewById<Button>(R.id.saveColorSchemeButton).setOnClickListener {
            // selectedItemPosition maps back through the same array the adapter was built from,
            // which turns a row position into an enum value.
            SettingsStore.setBackgroundColor(this, backgroundColors[backgroundColorSpinner.selectedItemPosition])
            SettingsStore.setFontColor(this, fontColors[fontColorSpinner.selectedItemPosition])
            SettingsStore.setEmojiBackgroundColor(this, emojiBackgroundColors[emojiBackgroundColorSpinner.selectedItemPosition])
            SettingsStore.setSettingsWindowColorEnabled(this, settingsWindowColorCheckbox.isChecked)
            SettingsStore.setSettingsWindowColor(this, settingsWindowColors[settingsWindowColorSpinner.selectedItemPosition])
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

}
