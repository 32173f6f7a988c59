/*
 * Lists the saved hotkey bindings as buttons; tapping one opens HotkeyEditActivity with that
 * binding's id, while the add button opens the same editor with no id. The list is rebuilt in
 * every onResume, so returning from the editor or the extra-options screen shows the current
 * stored bindings.
 */
package com.zaldevel.keyboard.settings

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.KeyCustomization
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.formatHotkeyCombo

/**
 * Настройки внешней (физической) клавиатуры: список пользовательских «горячих клавиш», кнопка
 * добавления новой и кнопка «Ещё» с дополнительными параметрами.
 */
class ExternalKeyboardSettingsActivity : ColorableSettingsActivity() {
    /**
     * Assigned in onCreate, which always runs before onResume, so rebuildList never sees it unset.
     */
    private lateinit var listContainer: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_external_keyboard_settings)
        title = "Внешняя клавиатура"

        listContainer = findViewById(R.id.hotkeyListContainer)
        findViewById<Button>(R.id.addHotkeyButton).setOnClickListener {
            startActivity(Intent(this, HotkeyEditActivity::class.java))
        }
        findViewById<Button>(R.id.moreOptionsButton).setOnClickListener {
            startActivity(Intent(this, ExternalKeyboardMoreActivity::class.java))
        }
    }

    override fun onResume() {
        super.onResume()
        rebuildList()
    }

    private fun rebuildList() {
        // Old rows are removed first; otherwise each resume would add a second copy of every
        // binding.
        listContainer.removeAllViews()
        val bindings = SettingsStore.getHotkeyBindings(this)
        // With no bindings, a single hint line is shown instead of buttons.
        if (bindings.isEmpty()) {
            listContainer.addView(TextView(this).apply {
                text = "Пока ничего не назначено. Нажмите \"Добавить\" внизу справа."
                textSize = 13f
            })
            return
        }
        bindings.forEach { binding ->
            listContainer.addView(
                Button(this).apply {
                    // Label format is combo — name (action label), for example a combo text, then
                    // the binding's displayName, then the action's label in brackets.
                    text = "${formatHotkeyCombo(binding.keyCode, binding.metaState)} — ${binding.displayName} (${KeyCustomization.labelFor(binding.action)})"
                    setOnClickListener {
                        // The binding is passed to the editor only by its id, under the "id" key.
                        startActivity(Intent(this@ExternalKeyboardSettingsActivity, HotkeyEditActivity::class.java).putExtra("id", binding.id))
                    }
                }
            )
        }
    }

}
