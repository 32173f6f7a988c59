/*
 * Lets the user create, edit or delete one hotkey, made of a name, an action from
 * KeyCustomization.gestureAssignableActions() and a key combination recorded from a physical
 * keyboard. Clicking the record button arms recording. dispatchKeyEvent then captures every key
 * except Back, Home and app switch, and tracks the held keys and the live combo. It copies the
 * combo into recordedKeyCode/recordedMetaState only once every key is released. Save checks the
 * name, then the combo, then isSafeHotkeyCombo, and writes through SettingsStore under editingId
 * or a new time-based id.
 */
package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import com.zaldevel.keyboard.ActionLog
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.HOTKEY_MODIFIER_KEY_CODES
import com.zaldevel.keyboard.ime.KeyAction
import com.zaldevel.keyboard.ime.KeyCustomization
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.formatHotkeyCombo
import com.zaldevel.keyboard.ime.isSafeHotkeyCombo

/**
 * Создание/редактирование одной горячей клавиши: запись комбинации с физической
 * клавиатуры, выбор действия и название. Удерживаем в памяти все одновременно
 * нажатые клавиши, а комбинацию фиксируем только когда отпущена ПОСЛЕДНЯЯ.
 */
class HotkeyEditActivity : ColorableSettingsActivity() {

    /**
     * Id of the binding being edited, or null when creating a new one.
     */
    private var editingId: Long? = null
    private var isRecording = false
    /**
     * Insertion order matters here: lastOrNull picks the most recently pressed non-modifier key
     * still held, and a repeated ACTION_DOWN for a key already held does not move it.
     */
    private val heldKeys = LinkedHashSet<Int>()
    /**
     * Zero means no key has been seen since recording was armed, and ACTION_UP commits nothing
     * while it stays zero.
     */
    private var liveComboKeyCode: Int = 0
    private var liveComboMetaState: Int = 0
    /**
     * Null until a combo is recorded or loaded from an existing binding; save refuses to continue
     * while it is null.
     */
    private var recordedKeyCode: Int? = null
    private var recordedMetaState: Int = 0

    private lateinit var recordComboButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hotkey_edit)
        setTitle("Горячая клавиша")

        val nameInput = findViewById<EditText>(R.id.hotkeyNameInput)
        recordComboButton = findViewById(R.id.recordComboButton)
        val spinner = findViewById<Spinner>(R.id.hotkeyActionSpinner)
        val deleteButton = findViewById<Button>(R.id.deleteHotkeyButton)

        val actions = KeyCustomization.gestureAssignableActions()
        spinner.adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            actions.map { KeyCustomization.labelFor(it) },
        ).apply { setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }

        // -1 marks a missing extra, so any other value, including 0, is treated as the id of an
        // existing binding.
        editingId = intent.getLongExtra(EXTRA_ID, -1L).takeIf { it != -1L }
        editingId?.let { id ->
            val existing = SettingsStore.getHotkeyBindings(this).firstOrNull { it.id == id }
            // If no stored binding has this id, the form stays empty and the delete button is not
            // made visible here, but saving still stores the binding under this id.
            if (existing != null) {
                nameInput.setText(existing.displayName)
                recordedKeyCode = existing.keyCode
                recordedMetaState = existing.metaState
                recordComboButton.text = formatHotkeyCombo(existing.keyCode, existing.metaState)
                val actionIndex = actions.indexOf(existing.action)
                // If the stored action is not in the assignable list, the spinner keeps its
                // default selection.
                if (actionIndex != -1) spinner.setSelection(actionIndex)
                deleteButton.visibility = View.VISIBLE
            }
        }

        // Resets all live state so that keys seen before the click cannot leak into the new combo;
        // recordedKeyCode keeps the previous combo until a new one is committed.
        recordComboButton.setOnClickListener {
            isRecording = true
            heldKeys.clear()
            liveComboKeyCode = 0
            liveComboMetaState = 0
            recordComboButton.text = "Нажмите комбинацию клавиш на физической клавиатуре…"
        }

        findViewById<Button>(R.id.saveHotkeyButton).setOnClickListener {
            val name = nameInput.text.toString().trim()
            val comboKey = recordedKeyCode
            if (name.isEmpty()) {
                Toast.makeText(this, "Введите название", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (comboKey == null) {
                Toast.makeText(this, "Запишите сочетание клавиш", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            if (!isSafeHotkeyCombo(comboKey, recordedMetaState)) {
                Toast.makeText(
                    this,
                    "Для этой клавиши нужен хотя бы один модификатор (Ctrl/Shift/Alt) — иначе будет мешать обычному набору текста",
                    Toast.LENGTH_LONG,
                ).show()
                return@setOnClickListener
            }
            // The spinner items were built from actions in the same order, so the selected
            // position maps directly to an action.
            val action = actions[spinner.selectedItemPosition]
            val binding = SettingsStore.HotkeyBinding(
                id = editingId ?: System.currentTimeMillis(),
                displayName = name,
                keyCode = comboKey,
                metaState = recordedMetaState,
                action = action,
            )
            SettingsStore.addOrUpdateHotkeyBinding(this, binding)
            Toast.makeText(this, "Сохранено", Toast.LENGTH_SHORT).show()
            finish()
        }
        findViewById<Button>(R.id.cancelHotkeyButton).setOnClickListener { finish() }
        // Without an editingId nothing is removed, but the screen still closes.
        deleteButton.setOnClickListener {
            editingId?.let {
                SettingsStore.removeHotkeyBinding(this, it)
                Toast.makeText(this, "Удалено", Toast.LENGTH_SHORT).show()
            }
            finish()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Outside recording, keys take normal dispatch, so the name field can still be typed into.
        if (!isRecording) return super.dispatchKeyEvent(event)
        ActionLog.add(
            "HotkeyEdit.dispatchKeyEvent (запись идёт): action=${event.action} keyCode=${event.keyCode} " +
                "metaState=${event.metaState} source=${event.source}",
        )
        // Системные Back/Home/переключение приложений не перехватываем для записи — остальные клавиши
        // (включая обычные буквы/цифры/F-клавиши) уходят в запись комбинации.
        if (event.keyCode in setOf(KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_HOME, KeyEvent.KEYCODE_APP_SWITCH)) {
            return super.dispatchKeyEvent(event)
        }
        // Returning true consumes each recorded event, so it does not also reach focused views
        // such as the name input.
        return when (event.action) {
            KeyEvent.ACTION_DOWN -> {
                // Example: pressing Ctrl and then A gives heldKeys [Ctrl, A] and live key A;
                // pressing Ctrl alone makes Ctrl itself the live key if it is listed in
                // HOTKEY_MODIFIER_KEY_CODES.
                heldKeys.add(event.keyCode)
                // Берём последнюю нажатую не-модификаторную клавишу, иначе саму текущую.
                val nonModifierKey = heldKeys.lastOrNull { it !in HOTKEY_MODIFIER_KEY_CODES }
                liveComboKeyCode = nonModifierKey ?: event.keyCode
                // Оставляем только флаги Shift/Alt/Ctrl/Meta.
                val meta = event.metaState and (KeyEvent.META_SHIFT_ON or KeyEvent.META_ALT_ON or
                    KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON)
                liveComboMetaState = meta
                recordComboButton.text = formatHotkeyCombo(liveComboKeyCode, liveComboMetaState)
                true
            }
            KeyEvent.ACTION_UP -> {
                heldKeys.remove(event.keyCode)
                // Example: after Ctrl+A, releasing A leaves [Ctrl] and nothing is committed;
                // releasing Ctrl empties the set and commits A with the meta state captured at the
                // last ACTION_DOWN.
                if (heldKeys.isEmpty() && liveComboKeyCode != 0) {
                    recordedKeyCode = liveComboKeyCode
                    recordedMetaState = liveComboMetaState
                    isRecording = false
                    recordComboButton.text = formatHotkeyCombo(recordedKeyCode!!, recordedMetaState)
                    ActionLog.add("hotkey recorded: keyCode=$recordedKeyCode metaState=$recordedMetaState (${formatHotkeyCombo(recordedKeyCode!!, recordedMetaState)})")
                }
                true
            }
            else -> true
        }
    }

    companion object {
        const val EXTRA_ID = "id"
    }
}
