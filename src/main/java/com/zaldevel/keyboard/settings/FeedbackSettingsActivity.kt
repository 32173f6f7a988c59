/*
 * Builds the feedback settings screen by loading current values from SettingsStore into seek bars,
 * checkboxes and spinners, then writing the user's changes back. The two volume bars, the
 * checkboxes and the haptic strength are persisted as soon as the user changes them. The four
 * key-sound spinners and the two recording-sound spinners are stored only when the save button is
 * pressed, which then closes the activity. Every sound spinner shows the placeholder entry at
 * position 0, followed by the names returned by KeySoundFiles.listOggFiles. Picking a sound plays
 * a preview through KeySoundPlayer, after the first callback caused by the initial selection is
 * skipped.
 */
package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.sound.HapticStrength
import com.zaldevel.keyboard.sound.KeySoundCategory
import com.zaldevel.keyboard.sound.KeySoundFiles
import com.zaldevel.keyboard.sound.KeySoundPlayer

class FeedbackSettingsActivity : ColorableSettingsActivity() {

    /**
     * Placeholder at position 0 of every sound list; on save it is stored as null instead of a
     * file name, and selecting it plays no preview.
     */
    private val noneLabel = "Нет"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback_settings)
        title = "Отклик"

        val context = this
        val soundVolumeValue = findViewById<android.widget.SeekBar>(R.id.soundVolumeSeekBar)
        val soundVolumeText = findViewById<TextView>(R.id.soundVolumeLabel)
        // Progress and label are set before the listener is attached, so loading the stored value
        // does not write it back.
        val soundVolumePercent = SettingsStore.getSoundVolumePercent(context)
        soundVolumeValue.progress = soundVolumePercent
        soundVolumeText.text = "Громкость звуковых откликов: $soundVolumePercent%"
        soundVolumeValue.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                soundVolumeText.text = "Громкость звуковых откликов: $progress%"
                // Only user drags are persisted, and they are saved immediately without waiting
                // for the save button; the label follows every change, including programmatic
                // ones.
                if (fromUser) {
                    SettingsStore.setSoundVolumePercent(context, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
        })
        val soundFiles = KeySoundFiles.listOggFiles(context)
        // Shared by the four key-sound spinners and by the save handler, so positions read back at
        // save time index this same list.
        val spinnerItems = listOf(noneLabel) + soundFiles

        val lettersSymbolsSpinner = setupSpinner(R.id.lettersSymbolsSoundSpinner, spinnerItems, KeySoundCategory.LETTERS_SYMBOLS)
        val enterSpinner = setupSpinner(R.id.enterSoundSpinner, spinnerItems, KeySoundCategory.ENTER)
        val backspaceSpinner = setupSpinner(R.id.backspaceSoundSpinner, spinnerItems, KeySoundCategory.BACKSPACE)
        val otherSpinner = setupSpinner(R.id.otherSoundSpinner, spinnerItems, KeySoundCategory.OTHER)

        val recordingSoundCheckbox = findViewById<CheckBox>(R.id.recordingSoundCheckbox)
        val recordingVibrationCheckbox = findViewById<CheckBox>(R.id.recordingVibrationCheckbox)
        // isChecked is assigned before each listener is attached, so loading does not trigger a
        // write; every later toggle is persisted at once.
        recordingSoundCheckbox.isChecked = SettingsStore.isRecordingSoundEnabled(context)
        recordingSoundCheckbox.setOnCheckedChangeListener { _, isChecked ->
            SettingsStore.setRecordingSoundEnabled(context, isChecked)
        }
        recordingVibrationCheckbox.isChecked = SettingsStore.isRecordingVibrationEnabled(context)
        recordingVibrationCheckbox.setOnCheckedChangeListener { _, isChecked ->
            SettingsStore.setRecordingVibrationEnabled(context, isChecked)
        }

        val recordingVolumeValue = findViewById<android.widget.SeekBar>(R.id.recordingSoundVolumeSeekBar)
        val recordingVolumeText = findViewById<TextView>(R.id.recordingSoundVolumeLabel)
        val recordingSoundVolumePercent = SettingsStore.getRecordingSoundVolumePercent(context)
        recordingVolumeValue.progress = recordingSoundVolumePercent
        recordingVolumeText.text = "Громкость звука начала/окончания записи: $recordingSoundVolumePercent%"
        recordingVolumeValue.setOnSeekBarChangeListener(object : android.widget.SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: android.widget.SeekBar?, progress: Int, fromUser: Boolean) {
                recordingVolumeText.text = "Громкость звука начала/окончания записи: $progress%"
                if (fromUser) {
                    SettingsStore.setRecordingSoundVolumePercent(context, progress)
                }
            }

            override fun onStartTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
            override fun onStopTrackingTouch(seekBar: android.widget.SeekBar?) = Unit
        })

        // Same contents as spinnerItems, but used for the two recording spinners and their save
        // step.
        val recordingSoundItems = listOf(noneLabel) + soundFiles
        val recordingStartSpinner = findViewById<Spinner>(R.id.recordingStartSoundSpinner)
        val startAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, recordingSoundItems)
        startAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        recordingStartSpinner.adapter = startAdapter
        val currentStartSound = SettingsStore.getRecordingStartSound(context)
        // indexOf returns -1 when the stored name is not among the listed files, and
        // coerceAtLeast(0) then falls back to the placeholder; unless the user changes it, saving
        // then stores null for that sound.
        recordingStartSpinner.setSelection(if (currentStartSound != null) recordingSoundItems.indexOf(currentStartSound).coerceAtLeast(0) else 0)
        // The listener only previews the sound; the choice itself is written by the save button.
        recordingStartSpinner.onItemSelectedListener = previewOnSelectListener(recordingSoundItems)

        val recordingStopSpinner = findViewById<Spinner>(R.id.recordingStopSoundSpinner)
        val stopAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, recordingSoundItems)
        stopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        recordingStopSpinner.adapter = stopAdapter
        val currentStopSound = SettingsStore.getRecordingStopSound(context)
        recordingStopSpinner.setSelection(if (currentStopSound != null) recordingSoundItems.indexOf(currentStopSound).coerceAtLeast(0) else 0)
        recordingStopSpinner.onItemSelectedListener = previewOnSelectListener(recordingSoundItems)

        val insertionSoundCheckbox = findViewById<CheckBox>(R.id.insertionSoundCheckbox)
        insertionSoundCheckbox.isChecked = SettingsStore.isInsertionSoundEnabled(context)
        insertionSoundCheckbox.setOnCheckedChangeListener { _, isChecked ->
            SettingsStore.setInsertionSoundEnabled(context, isChecked)
        }

        val hapticFeedbackCheckbox = findViewById<CheckBox>(R.id.hapticFeedbackCheckbox)
        hapticFeedbackCheckbox.isChecked = SettingsStore.isHapticFeedbackEnabled(context)
        hapticFeedbackCheckbox.setOnCheckedChangeListener { _, isChecked ->
            SettingsStore.setHapticFeedbackEnabled(context, isChecked)
        }

        val hapticStrengthSpinner = findViewById<Spinner>(R.id.hapticStrengthSpinner)
        // Labels follow enum declaration order, so spinner position n maps back to
        // strengthOptions[n] when saving.
        val strengthOptions = HapticStrength.values()
        val strengthLabels = strengthOptions.map { it.label }
        val strengthAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, strengthLabels)
        strengthAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        hapticStrengthSpinner.adapter = strengthAdapter
        hapticStrengthSpinner.setSelection(strengthOptions.indexOf(SettingsStore.getHapticStrength(context)))
        hapticStrengthSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            var isInitial = true

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // The first callback comes from the initial setSelection, not from the user
                if (isInitial) {
                    isInitial = false
                    return
                }
                // Unlike the sound spinners, the strength is saved as soon as the user picks it.
                SettingsStore.setHapticStrength(context, strengthOptions[position])
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }

        // Writes all six sound choices in one pass and closes the screen; leaving any other way
        // drops spinner changes but keeps the volume, checkbox and strength values already
        // persisted.
        findViewById<Button>(R.id.saveKeySoundsButton).setOnClickListener {
            saveSpinnerSelection(lettersSymbolsSpinner, spinnerItems, KeySoundCategory.LETTERS_SYMBOLS)
            saveSpinnerSelection(enterSpinner, spinnerItems, KeySoundCategory.ENTER)
            saveSpinnerSelection(backspaceSpinner, spinnerItems, KeySoundCategory.BACKSPACE)
            saveSpinnerSelection(otherSpinner, spinnerItems, KeySoundCategory.OTHER)
            val selectedStartIndex = recordingStartSpinner.selectedItemPosition
            // getOrNull turns an out-of-range position, such as -1 when nothing is selected, into
            // null, which is stored as no sound.
            val selectedStart = recordingSoundItems.getOrNull(selectedStartIndex)
            SettingsStore.setRecordingStartSound(context, if (selectedStart == noneLabel) null else selectedStart)
            val selectedStopIndex = recordingStopSpinner.selectedItemPosition
            val selectedStop = recordingSoundItems.getOrNull(selectedStopIndex)
            SettingsStore.setRecordingStopSound(context, if (selectedStop == noneLabel) null else selectedStop)
            Toast.makeText(context, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
    }

    /**
     * Builds the listener for the recording start and stop spinners; it plays the chosen file at
     * the recording volume, percent divided by 100 (for example 60 becomes 0.6f), and stores
     * nothing.
     */
    private fun previewOnSelectListener(items: List<String>): AdapterView.OnItemSelectedListener {
        val context = this
        return object : AdapterView.OnItemSelectedListener {
            /**
             * Each returned listener has its own flag, so each spinner skips only its own first
             * callback.
             */
            var isInitialSelection = true

            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Skip the callback fired by the initial setSelection
                if (isInitialSelection) {
                    isInitialSelection = false
                    return
                }
                val selected = items.getOrNull(position)
                if (selected != null && selected != noneLabel) {
                    // The volume is read when the item is selected, so a recent change on the
                    // recording volume bar applies to the next preview.
                    KeySoundPlayer.play(context, selected, SettingsStore.getRecordingSoundVolumePercent(context) / 100f)
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) = Unit
        }
    }

    /**
     * Binds items to the spinner and selects the stored sound for category, falling back to the
     * placeholder as the recording spinners do; it attaches a preview listener at the key-sound
     * volume and returns the spinner so the save handler can read its position.
     */
    private fun setupSpinner(viewId: Int, items: List<String>, category: KeySoundCategory): Spinner {
        val spinner = findViewById<Spinner>(viewId)
        val context = this
        val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, items)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter
        val currentSound = SettingsStore.getKeySound(context, category)
        spinner.setSelection(if (currentSound != null) items.indexOf(currentSound).coerceAtLeast(0) else 0)

        // Each call creates its own captured local instead of a listener property, with the same
        // first-callback skip as previewOnSelectListener.
        var isInitialSelection = true
        spinner.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (isInitialSelection) {
                    isInitialSelection = false
                    return
                }
                val selected = items.getOrNull(position)
                if (selected != null && selected != noneLabel) {
                    // Key sounds preview at the key-sound volume, for example 75 percent becomes
                    // 0.75f, not at the recording volume.
                    KeySoundPlayer.play(context, selected, SettingsStore.getSoundVolumePercent(context) / 100f)
                }
            }

            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
        }

        return spinner
    }

    /**
     * Maps the spinner's current position back to a name in items and stores it for category; the
     * placeholder or an invalid position becomes null.
     */
    private fun saveSpinnerSelection(spinner: Spinner, items: List<String>, category: KeySoundCategory) {
        val selectedIndex = spinner.selectedItemPosition
        val selected = items.getOrNull(selectedIndex)
        val stored = if (selected == noneLabel) null else selected
        SettingsStore.setKeySound(this, category, stored)
    }
}
