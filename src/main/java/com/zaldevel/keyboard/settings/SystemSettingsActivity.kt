/*
 * Lets the user view and edit the keyboard's system settings, which are read from and written back
 * to SettingsStore. onCreate fills every checkbox, number field and the height spinner from the
 * store once. Input languages are held in two fields, edited through a multi-choice dialog and
 * shown in a summary line. Save first checks that every number field parses and that at least one
 * language is chosen. Only then does it write all settings, clear the action log if that box is
 * ticked, reload the number fields from the store and close the screen.
 */
package com.zaldevel.keyboard.settings

import android.app.AlertDialog
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import com.zaldevel.keyboard.ActionLog
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.KeyboardHeightOption
import com.zaldevel.keyboard.ime.KeyboardLanguage
import com.zaldevel.keyboard.ime.SettingsStore

/**
 * Most settings live only in their widgets until Save. The language choice is kept in fields
 * instead, because the dialog that edits it is rebuilt on each open and must start from the
 * current working choice.
 */
class SystemSettingsActivity : ColorableSettingsActivity() {
    private lateinit var selectedLanguagesSummary: TextView
    private lateinit var heightSpinner: Spinner
    private val heightOptions = KeyboardHeightOption.values()
    /**
     * Working copy of the chosen languages, not yet saved. The dialog's Done button replaces it
     * with a new list, and it reaches the store only when Save succeeds.
     */
    private var selectedLanguages: List<KeyboardLanguage> = mutableListOf()
    /**
     * Whether the numeric keypad joins the language cycle. It is kept apart from selectedLanguages
     * because it is not a KeyboardLanguage, but it is edited in the same dialog.
     */
    private var numericKeypadSelected: Boolean = false
    /**
     * This order fixes the dialog's row indices and the order of names in the summary.
     */
    private val allLanguages = KeyboardLanguage.values().toList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_system_settings)
        title = "Системные"

        val stickyFocusEnabledCheckbox = findViewById<CheckBox>(R.id.stickyFocusEnabledCheckbox)
        stickyFocusEnabledCheckbox.isChecked = SettingsStore.isStickyFocusEnabled(this)
        val stickyFocusTimeoutInput = findViewById<EditText>(R.id.stickyFocusTimeoutInput)
        stickyFocusTimeoutInput.setText(SettingsStore.getStickyFocusTimeoutMs(this).toString())
        val alwaysShowDigitsRowCheckbox = findViewById<CheckBox>(R.id.alwaysShowDigitsCheckbox)
        alwaysShowDigitsRowCheckbox.isChecked = SettingsStore.isAlwaysShowDigitsRow(this)
        val autoSpaceAfterPunctuationCheckbox = findViewById<CheckBox>(R.id.autoSpaceCheckbox)
        autoSpaceAfterPunctuationCheckbox.isChecked = SettingsStore.isAutoSpaceAfterPunctuationEnabled(this)
        val doubleSpacePeriodEnabledCheckbox = findViewById<CheckBox>(R.id.doubleSpacePeriodCheckbox)
        doubleSpacePeriodEnabledCheckbox.isChecked = SettingsStore.isDoubleSpacePeriodEnabled(this)
        val doubleSpacePeriodTimeoutInput = findViewById<EditText>(R.id.doubleSpacePeriodTimeoutInput)
        doubleSpacePeriodTimeoutInput.setText(SettingsStore.getDoubleSpacePeriodTimeoutMs(this).toString())
        val doubleEnterSendEnabledCheckbox = findViewById<CheckBox>(R.id.doubleEnterSendCheckbox)
        doubleEnterSendEnabledCheckbox.isChecked = SettingsStore.isDoubleEnterSendEnabled(this)
        val doubleEnterSendTimeoutInput = findViewById<EditText>(R.id.doubleEnterSendTimeoutInput)
        doubleEnterSendTimeoutInput.setText(SettingsStore.getDoubleEnterSendTimeoutMs(this).toString())
        heightSpinner = findViewById(R.id.keyboardHeightSpinner)
        val heightLabels = heightOptions.map { it.label }
        val heightAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, heightLabels)
        heightAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        heightSpinner.adapter = heightAdapter
        heightSpinner.setSelection(heightOptions.indexOf(SettingsStore.getKeyboardHeightOption(this)))
        val backspaceRepeatInput = findViewById<EditText>(R.id.backspaceRepeatIntervalInput)
        backspaceRepeatInput.setText(SettingsStore.getBackspaceRepeatIntervalMs(this).toString())
        val fastWordDeleteEnabledCheckbox = findViewById<CheckBox>(R.id.fastWordDeleteCheckbox)
        fastWordDeleteEnabledCheckbox.isChecked = SettingsStore.isFastWordDeleteEnabled(this)
        val fastWordDeleteThresholdInput = findViewById<EditText>(R.id.fastWordDeleteThresholdInput)
        fastWordDeleteThresholdInput.setText(SettingsStore.getFastWordDeleteThreshold(this).toString())
        val fastWordDeleteIntervalInput = findViewById<EditText>(R.id.fastWordDeleteIntervalInput)
        fastWordDeleteIntervalInput.setText(SettingsStore.getFastWordDeleteIntervalMs(this).toString())
        val phoneticAnnouncementCheckbox = findViewById<CheckBox>(R.id.phoneticAnnouncementCheckbox)
        phoneticAnnouncementCheckbox.isChecked = SettingsStore.isPhoneticAnnouncementEnabled(this)
        val phoneticIntervalInput = findViewById<EditText>(R.id.phoneticIntervalInput)
        phoneticIntervalInput.setText(SettingsStore.getPhoneticIntervalMs(this).toString())
        val suppressZeroPlusHintCheckbox = findViewById<CheckBox>(R.id.suppressZeroPlusHintCheckbox)
        suppressZeroPlusHintCheckbox.isChecked = SettingsStore.isZeroPlusHintSuppressed(this)
        val clipboardHistoryEnabledCheckbox = findViewById<CheckBox>(R.id.clipboardHistoryCheckbox)
        clipboardHistoryEnabledCheckbox.isChecked = SettingsStore.isClipboardHistoryEnabled(this)
        val longPressGraceTimeoutInput = findViewById<EditText>(R.id.longPressGraceTimeoutInput)
        longPressGraceTimeoutInput.setText(SettingsStore.getLongPressGraceTimeoutMs(this).toString())
        val clearLogsCheckbox = findViewById<CheckBox>(R.id.clearLogsCheckbox)
        // Clearing the logs is a one-off action, not a stored setting, so this box always starts
        // unchecked.
        clearLogsCheckbox.isChecked = false
        val disableLoggingCheckbox = findViewById<CheckBox>(R.id.disableLoggingCheckbox)
        disableLoggingCheckbox.isChecked = SettingsStore.isLoggingDisabled(this)
        selectedLanguagesSummary = findViewById(R.id.selectedLanguagesSummary)
        // toMutableList makes a new list, so working edits don't act on the list the store
        // returned.
        selectedLanguages = SettingsStore.getSelectedInputLanguages(this).toMutableList()
        numericKeypadSelected = SettingsStore.isNumericKeypadInLanguageCycle(this)
        // Drawn here once at start and again after each confirmed dialog.
        updateSelectedLanguagesSummary()
        findViewById<Button>(R.id.selectLanguagesButton).setOnClickListener {
            showLanguageSelectionDialog()
        }

        findViewById<Button>(R.id.saveSystemSettingsButton).setOnClickListener {
            // A field that is blank, holds non-digits or is out of Long range gives null here. For
            // example "" becomes null and "300" becomes 300.
            val stickyFocusTimeoutMs = stickyFocusTimeoutInput.text.toString().toLongOrNull()
            val backspaceRepeatIntervalMs = backspaceRepeatInput.text.toString().toLongOrNull()
            val phoneticIntervalMs = phoneticIntervalInput.text.toString().toLongOrNull()
            val longPressGraceTimeoutMs = longPressGraceTimeoutInput.text.toString().toLongOrNull()
            val doubleSpaceTimeoutMs = doubleSpacePeriodTimeoutInput.text.toString().toLongOrNull()
            val doubleEnterTimeoutMs = doubleEnterSendTimeoutInput.text.toString().toLongOrNull()
            // Unlike the other number fields, the threshold is parsed as Int.
            val fastWordDeleteThreshold = fastWordDeleteThresholdInput.text.toString().toIntOrNull()
            val fastWordDeleteIntervalMs = fastWordDeleteIntervalInput.text.toString().toLongOrNull()
            // Checked before any write: if one field fails, nothing is stored, not even the
            // checkbox states, and the screen stays open.
            if (
                stickyFocusTimeoutMs == null ||
                backspaceRepeatIntervalMs == null ||
                phoneticIntervalMs == null ||
                longPressGraceTimeoutMs == null ||
                doubleSpaceTimeoutMs == null ||
                doubleEnterTimeoutMs == null ||
                fastWordDeleteThreshold == null ||
                fastWordDeleteIntervalMs == null
            ) {
                Toast.makeText(this, "Введите число во всех полях", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Only the language list is checked. If the numeric keypad is the only ticked row,
            // saving is still refused.
            if (selectedLanguages.isEmpty()) {
                Toast.makeText(this, "Нужно выбрать хотя бы один язык", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // Each setting is written with its own call, in this order. These writes run only
            // after both checks above have passed.
            SettingsStore.setStickyFocusEnabled(this, stickyFocusEnabledCheckbox.isChecked)
            SettingsStore.setStickyFocusTimeoutMs(this, stickyFocusTimeoutMs)
            SettingsStore.setAlwaysShowDigitsRow(this, alwaysShowDigitsRowCheckbox.isChecked)
            SettingsStore.setAutoSpaceAfterPunctuationEnabled(this, autoSpaceAfterPunctuationCheckbox.isChecked)
            SettingsStore.setDoubleSpacePeriodEnabled(this, doubleSpacePeriodEnabledCheckbox.isChecked)
            SettingsStore.setDoubleSpacePeriodTimeoutMs(this, doubleSpaceTimeoutMs)
            SettingsStore.setDoubleEnterSendEnabled(this, doubleEnterSendEnabledCheckbox.isChecked)
            SettingsStore.setDoubleEnterSendTimeoutMs(this, doubleEnterTimeoutMs)
            SettingsStore.setZeroPlusHintSuppressed(this, suppressZeroPlusHintCheckbox.isChecked)
            // The adapter was built from heightOptions in the same order, so the selected position
            // indexes that array directly.
            SettingsStore.setKeyboardHeightOption(this, heightOptions[heightSpinner.selectedItemPosition])
            SettingsStore.setBackspaceRepeatIntervalMs(this, backspaceRepeatIntervalMs)
            SettingsStore.setFastWordDeleteEnabled(this, fastWordDeleteEnabledCheckbox.isChecked)
            SettingsStore.setFastWordDeleteThreshold(this, fastWordDeleteThreshold)
            SettingsStore.setFastWordDeleteIntervalMs(this, fastWordDeleteIntervalMs)
            SettingsStore.setPhoneticAnnouncementEnabled(this, phoneticAnnouncementCheckbox.isChecked)
            SettingsStore.setPhoneticIntervalMs(this, phoneticIntervalMs)
            SettingsStore.setLongPressGraceTimeoutMs(this, longPressGraceTimeoutMs)
            SettingsStore.setSelectedInputLanguages(this, selectedLanguages)
            SettingsStore.setNumericKeypadInLanguageCycle(this, numericKeypadSelected)
            SettingsStore.setClipboardHistoryEnabled(this, clipboardHistoryEnabledCheckbox.isChecked)
            SettingsStore.setLoggingDisabled(this, disableLoggingCheckbox.isChecked)
            // Runs after setLoggingDisabled and only when the box is ticked. The box is then
            // unticked because clearing is a one-off action.
            if (clearLogsCheckbox.isChecked) {
                ActionLog.clear()
                clearLogsCheckbox.isChecked = false
            }

            // Each number field is refilled with the value read back from the store, not the typed
            // text.
            stickyFocusTimeoutInput.setText(SettingsStore.getStickyFocusTimeoutMs(this).toString())
            backspaceRepeatInput.setText(SettingsStore.getBackspaceRepeatIntervalMs(this).toString())
            phoneticIntervalInput.setText(SettingsStore.getPhoneticIntervalMs(this).toString())
            longPressGraceTimeoutInput.setText(SettingsStore.getLongPressGraceTimeoutMs(this).toString())
            doubleSpacePeriodTimeoutInput.setText(SettingsStore.getDoubleSpacePeriodTimeoutMs(this).toString())
            doubleEnterSendTimeoutInput.setText(SettingsStore.getDoubleEnterSendTimeoutMs(this).toString())
            fastWordDeleteThresholdInput.setText(SettingsStore.getFastWordDeleteThreshold(this).toString())
            fastWordDeleteIntervalInput.setText(SettingsStore.getFastWordDeleteIntervalMs(this).toString())
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            // Reached only on a successful save. Both early returns above keep the screen open
            // with its edits.
            finish()
        }
    }

    /**
     * Walks allLanguages rather than selectedLanguages, so names appear in enum order whatever
     * order they were ticked in. The keypad label always comes last. For example, two ticked
     * languages plus the keypad give three names joined by ", ". Nothing ticked gives the "nothing
     * selected" text.
     */
    private fun updateSelectedLanguagesSummary() {
        val labels = ArrayList<String>()
        allLanguages.forEach { language ->
            if (language in selectedLanguages) {
                labels += language.label
            }
        }
        if (numericKeypadSelected) {
            labels += "Цифровая клавиатура"
        }
        val text = labels.joinToString(", ")
        selectedLanguagesSummary.text = "Выбрано: " + if (text.isEmpty()) "ничего не выбрано" else text
    }

    /**
     * The dialog has one row per entry in allLanguages plus a final keypad row. With N languages,
     * the keypad row is at index N.
     */
    private fun showLanguageSelectionDialog() {
        // The last entry stands for the numeric keypad, not a language
        val labels = allLanguages.map { it.label }.toMutableList()
        labels.add("Цифровая клавиатура")
        val labelsArray = labels.toTypedArray()
        // Each box starts from the working state: indices below allLanguages.size map to that
        // language, and the one extra index maps to numericKeypadSelected.
        val checked = BooleanArray(labelsArray.size) { index ->
            when {
                index < allLanguages.size -> selectedLanguages.contains(allLanguages[index])
                else -> numericKeypadSelected
            }
        }
        // The listener updates only this local checked array. Cancel drops those taps because only
        // the positive button copies the array into the fields, and even then nothing is stored
        // until Save.
        AlertDialog.Builder(this)
            .setTitle("Выбор языков ввода")
            .setMultiChoiceItems(labelsArray, checked) { _, which, isChecked ->
                checked[which] = isChecked
            }
            .setPositiveButton("Готово") { _, _ ->
                selectedLanguages = allLanguages.filterIndexed { index, _ -> checked[index] }
                // checked has allLanguages.size + 1 entries, so this reads the keypad row.
                // filterIndexed above reads only indices 0 to N-1.
                numericKeypadSelected = checked[allLanguages.size]
                // Refreshes the summary straight away so it matches the new working choice before
                // Save.
                updateSelectedLanguagesSummary()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }
}
