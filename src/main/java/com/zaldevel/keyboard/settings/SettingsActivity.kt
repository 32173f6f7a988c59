/*
 * Root settings menu in which each button opens one sub-settings activity. The updates block reads
 * and writes the auto-check flag through SettingsStore and starts a manual check through
 * UpdateFlow. The log button writes a diagnostic log through Diagnostics. The activity keeps no
 * state of its own: every value is read from, or written back to, SettingsStore or the helpers it
 * calls.
 */
package com.zaldevel.keyboard.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.CheckBox
import android.widget.TextView
import android.widget.Toast
import com.zaldevel.keyboard.Diagnostics
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.update.UpdateFlow

class SettingsActivity : ColorableSettingsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setTitle(getString(R.string.settings_title))

        // The version string is fixed in code and passed as the format argument of
        // about_version_format.
        findViewById<TextView>(R.id.versionText).text =
            getString(R.string.about_version_format, "0.53.0")

        findViewById<Button>(R.id.buttonsSettingsButton).setOnClickListener {
            startActivity(Intent(this, ButtonsSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.recognitionSettingsButton).setOnClickListener {
            startActivity(Intent(this, RecognitionSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.gesturesSettingsButton).setOnClickListener {
            startActivity(Intent(this, GesturesSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.colorSchemeSettingsButton).setOnClickListener {
            startActivity(Intent(this, ColorSchemeSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.systemSettingsButton).setOnClickListener {
            startActivity(Intent(this, SystemSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.feedbackSettingsButton).setOnClickListener {
            startActivity(Intent(this, FeedbackSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.backupSettingsButton).setOnClickListener {
            startActivity(Intent(this, BackupSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.additionalSettingsButton).setOnClickListener {
            startActivity(Intent(this, AdditionalSettingsActivity::class.java))
        }
        findViewById<Button>(R.id.aboutButton).setOnClickListener {
            startActivity(Intent(this, AboutActivity::class.java))
        }
        setupUpdatesSection()
        findViewById<Button>(R.id.createLogButton).setOnClickListener {
            // The boolean result of writeManualLog only chooses which toast text is shown, and the
            // success text says the log went to the Downloads folder.
            val success = Diagnostics.writeManualLog(this)
            Toast.makeText(
                this,
                if (success) "Лог сохранён в папку Загрузки" else "Не удалось создать лог",
                Toast.LENGTH_SHORT,
            ).show()
        }
    }

    private fun setupUpdatesSection() {
        val checkbox = findViewById<CheckBox>(R.id.autoCheckUpdatesCheckbox)
        // The stored value is applied before the listener is attached, so setting it here does not
        // trigger a write back to SettingsStore.
        checkbox.isChecked = SettingsStore.isAutoCheckUpdatesEnabled(this)
        checkbox.setOnCheckedChangeListener { _, isChecked ->
            SettingsStore.setAutoCheckUpdatesEnabled(this, isChecked)
        }
        // A manual check runs whatever the auto-check flag is set to.
        findViewById<Button>(R.id.checkUpdatesButton).setOnClickListener {
            UpdateFlow.manualCheck(this)
        }
    }
}
