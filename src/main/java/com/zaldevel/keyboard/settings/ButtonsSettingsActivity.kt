/*
 * Builds a settings screen, entirely in code, for extra keyboard buttons, the action for holding
 * the space bar, and the order of buttons in each group. rebuild() clears the container and
 * recreates every view from the values in SettingsStore. It runs from onCreate and again after
 * each swap. Checkbox states are written only when Save is pressed, while a space-hold choice and
 * a button swap are written as soon as they are picked. The two expanded flags live on the
 * activity, so a rebuild keeps each collapsible section open or closed as it was.
 */
package com.zaldevel.keyboard.settings

import android.app.AlertDialog
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.CustomizableGroup
import com.zaldevel.keyboard.ime.KeyAction
import com.zaldevel.keyboard.ime.KeyCustomization
import com.zaldevel.keyboard.ime.SettingsStore

/**
 * Экран настройки дополнительных кнопок клавиатуры, действия на удержание
 * пробела и порядка кнопок в группах.
 */
class ButtonsSettingsActivity : ColorableSettingsActivity() {

    /**
     * Holds one checkbox for every entry of KeyCustomization.ALL, including the comma and
     * clipboard ones placed outside the collapsible section. Save reads the whole map, and each
     * rebuild empties and refills it.
     */
    private val checkboxes = mutableMapOf<KeyAction, CheckBox>()
    /**
     * Kept as fields rather than locals so that rebuild() after a swap restores the section's
     * previous visibility instead of collapsing it.
     */
    private var keyboardButtonsExpanded = false
    private var spaceHoldExpanded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_buttons_settings)
        title = "Действия с кнопками"
        rebuild()
    }

    /**
     * setPadding takes pixels while textSize is in scaled units, so the spacing does not scale
     * with screen density.
     */
    private fun sectionHeader(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 20f
        setPadding(0, 48, 0, 8)
        setTypeface(typeface, android.graphics.Typeface.BOLD)
    }

    private fun subHeader(text: String): TextView = TextView(this).apply {
        this.text = text
        textSize = 16f
        setPadding(0, 24, 0, 4)
    }

    /**
     * Checkbox states are taken from the stored values, so a rebuild triggered by a swap replaces
     * any ticks that were not yet saved with Save.
     */
    private fun rebuild() {
        val container = findViewById<LinearLayout>(R.id.container)
        container.removeAllViews()
        checkboxes.clear()
        val ctx: Context = this
        val enabledSet = SettingsStore.getEnabledActions(ctx)

        // Кнопка "Дополнительные кнопки клавиатуры" — сворачиваемая секция со всеми
        // включаемыми действиями, кроме "Запятая/Собачка" и CLIPBOARD_MENU,
        // которые идут отдельными чекбоксами ниже.
        val keyboardButtonsButton = Button(ctx).apply {
            gravity = android.view.Gravity.START
        }
        val keyboardButtonsSection = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (keyboardButtonsExpanded) View.VISIBLE else View.GONE
        }
        fun updateKeyboardButtonsHeader() {
            keyboardButtonsButton.text = "Дополнительные кнопки клавиатуры"
        }
        updateKeyboardButtonsHeader()
        // Only toggles visibility. The views inside the section exist from the start, so their
        // checked state survives collapsing.
        keyboardButtonsButton.setOnClickListener {
            keyboardButtonsExpanded = !keyboardButtonsExpanded
            keyboardButtonsSection.visibility = if (keyboardButtonsExpanded) View.VISIBLE else View.GONE
        }
        container.addView(keyboardButtonsButton)

        // Every action gets an entry in checkboxes, but only those other than COMMA_OR_AT and
        // CLIPBOARD_MENU go into the section. Those two are added to the container further down.
        for (info in KeyCustomization.ALL) {
            val cb = CheckBox(ctx).apply {
                text = info.label
                isChecked = enabledSet.contains(info.action)
            }
            checkboxes[info.action] = cb
            if (info.action != KeyAction.COMMA_OR_AT && info.action != KeyAction.CLIPBOARD_MENU) {
                keyboardButtonsSection.addView(cb)
            }
        }
        container.addView(keyboardButtonsSection)

        // "Буфер обмена" всегда на виду, не внутри сворачиваемой секции.
        val clipboardCheckbox = checkboxes[KeyAction.CLIPBOARD_MENU]
        // The clipboard checkbox is placed only if KeyCustomization.ALL contains CLIPBOARD_MENU.
        // Otherwise the hint below appears without it.
        if (clipboardCheckbox != null) {
            clipboardCheckbox.setPadding(0, 8, 0, 0)
            container.addView(clipboardCheckbox)
        }
        val bufferActionsHint = TextView(ctx).apply {
            text = "При включении в верхней части клавиатуры (там же, где значки настроек, смайликов, голосового ввода) появится кнопка \"Действия с буфером\" — по нажатию открывается список: копировать, вставить, показать буфер обмена, очистить буфер обмена, очистить поле редактора, выделить всё и скопировать."
            textSize = 13f
        }
        container.addView(bufferActionsHint)

        // Запятая/Собачка — отдельный чекбокс вне сворачиваемой секции,
        // под ним идёт связанная с ним дополнительная опция.
        val commaCheckbox = checkboxes[KeyAction.COMMA_OR_AT]
        if (commaCheckbox != null) {
            commaCheckbox.setPadding(0, 16, 0, 0)
            container.addView(commaCheckbox)
        }
        // This checkbox is independent of the comma checkbox above: it is shown and saved whatever
        // that one's state is. Its value is written only on Save.
        val commaToAtCheckbox = CheckBox(ctx).apply {
            text = "Заменить запятую на собачку (@) в английской раскладке"
            isChecked = SettingsStore.isCommaReplacedWithAt(ctx)
        }
        commaToAtCheckbox.setPadding(0, 8, 0, 0)
        container.addView(commaToAtCheckbox)

        val autoLettersCheckbox = CheckBox(ctx).apply {
            text = "Автоматически переходить на буквенную клавиатуру после выбора символа"
            isChecked = SettingsStore.isAutoSwitchToLettersEnabled(ctx)
        }
        autoLettersCheckbox.setPadding(0, 8, 0, 0)
        container.addView(autoLettersCheckbox)

        val hideSettingsCheckbox = CheckBox(ctx).apply {
            text = "Убрать значок настроек с клавиатуры"
            isChecked = SettingsStore.isSettingsIconHidden(ctx)
        }
        hideSettingsCheckbox.setPadding(0, 8, 0, 0)
        container.addView(hideSettingsCheckbox)
        val hideSettingsHint = TextView(ctx).apply {
            text = "Если убрать — попасть в настройки можно будет только через ярлык приложения \"Клавиатура ab42\" в меню приложений (не через саму клавиатуру)."
            textSize = 13f
            setPadding(0, 0, 0, 0)
        }
        container.addView(hideSettingsHint)

        // "Пробел + удержание" — выбор одного действия, которое будет
        // выполняться на длинное удержание кнопки пробела. Реализуется через
        // радио-логику: при выборе одной из кнопок остальные снимаются.
        val currentSpaceHold = SettingsStore.getSpaceHoldAction(ctx)

        // The space-hold button and hint are built from currentSpaceHold, which is read once per
        // rebuild. selectSpaceHold keeps the hint current after that.
        val spaceHoldButton = Button(ctx).apply {
            gravity = android.view.Gravity.START
            text = "Назначить действие на удержание пробела"
        }
        val spaceHoldHint = TextView(ctx).apply {
            textSize = 13f
            text = "Сейчас: " + (currentSpaceHold?.let { KeyCustomization.labelFor(it) } ?: "не назначено")
        }
        val spaceHoldSection = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            visibility = if (spaceHoldExpanded) View.VISIBLE else View.GONE
        }
        spaceHoldButton.setOnClickListener {
            spaceHoldExpanded = !spaceHoldExpanded
            spaceHoldSection.visibility = if (spaceHoldExpanded) View.VISIBLE else View.GONE
        }
        container.addView(spaceHoldButton)
        container.addView(spaceHoldHint)

        // Чекбоксы с ручной взаимоисключающей логикой; ключ null — "Не назначено".
        val spaceHoldBoxes = mutableMapOf<KeyAction?, CheckBox>()

        // Saves immediately, then sets each box to checked only when its key equals the chosen
        // action. A CheckBox toggles itself on click, so clicking the box that is already checked
        // first unticks it, and this loop ticks it again. Selecting action X leaves exactly one
        // box checked, X's, and collapses the section.
        fun selectSpaceHold(action: KeyAction?) {
            SettingsStore.setSpaceHoldAction(ctx, action)
            for ((a, cb) in spaceHoldBoxes) cb.isChecked = (a == action)
            spaceHoldExpanded = false
            spaceHoldSection.visibility = View.GONE
            spaceHoldHint.text = "Сейчас: " + (action?.let { KeyCustomization.labelFor(it) } ?: "не назначено")
            Toast.makeText(ctx, "Сохранено", Toast.LENGTH_SHORT).show()
        }

        val noneBox = CheckBox(ctx).apply {
            text = "Не назначено"
            isChecked = currentSpaceHold == null
        }
        // The null key stands for no assignment. Because selectSpaceHold compares keys with ==,
        // choosing "not assigned" checks this box and clears the rest.
        spaceHoldBoxes[null] = noneBox
        spaceHoldSection.addView(noneBox)
        noneBox.setOnClickListener { selectSpaceHold(null) }

        for (action in KeyCustomization.gestureAssignableActions()) {
            // SPACE is left out, so the list never offers the space action as its own hold action.
            if (action == KeyAction.SPACE) continue
            val cb = CheckBox(ctx).apply {
                text = KeyCustomization.labelFor(action)
                isChecked = currentSpaceHold == action
            }
            spaceHoldBoxes[action] = cb
            spaceHoldSection.addView(cb)
            cb.setOnClickListener { selectSpaceHold(action) }
        }
        container.addView(spaceHoldSection)

        container.addView(sectionHeader("Порядок кнопок"))
        val orderHint = TextView(ctx).apply {
            text = "Нажмите на кнопку, чтобы поменять её местами с другой включённой кнопкой из той же группы."
            setPadding(0, 0, 0, 8)
        }
        container.addView(orderHint)

        // Both groups list only actions in the stored enabledSet, not the current checkbox ticks.
        // Newly ticked buttons appear here only after saving and reopening.
        addReorderGroup(container, "Верхняя панель", CustomizableGroup.TOP_BAR, enabledSet)
        addReorderGroup(container, "Нижний ряд букв", CustomizableGroup.BOTTOM_ROW, enabledSet)

        container.addView(Button(ctx).apply {
            text = "Сохранить"
            setOnClickListener {
                val selected = checkboxes.filterValues { it.isChecked }.keys
                // В верхнем ряду допускается не больше 10 включённых кнопок.
                val topBarCount = selected.count {
                    KeyCustomization.groupOf(it) == CustomizableGroup.TOP_BAR
                }
                if (topBarCount > 10) {
                    Toast.makeText(
                        ctx,
                        "В верхнем ряду можно включить не больше 10 кнопок одновременно (сейчас отмечено $topBarCount)",
                        Toast.LENGTH_LONG
                    ).show()
                    return@setOnClickListener
                }
                // These writes happen only after the limit check passes. finish() then closes the
                // screen, so none of the settings on it are written until Save succeeds.
                SettingsStore.setEnabledActions(ctx, selected)
                SettingsStore.setCommaReplacedWithAt(ctx, commaToAtCheckbox.isChecked)
                SettingsStore.setAutoSwitchToLettersEnabled(ctx, autoLettersCheckbox.isChecked)
                SettingsStore.setSettingsIconHidden(ctx, hideSettingsCheckbox.isChecked)
                Toast.makeText(ctx, "Сохранено", Toast.LENGTH_SHORT).show()
                finish()
            }
        })
    }

    /**
     * Keeps the stored order while dropping disabled actions. Each button passes the same filtered
     * list to the swap dialog, so the choices offered are the other enabled actions of this group.
     */
    private fun addReorderGroup(container: LinearLayout, title: String, group: CustomizableGroup, enabledSet: Set<KeyAction>) {
        val ctx: Context = this
        val order = SettingsStore.getOrder(ctx, group)
        val shown = order.filter { it in enabledSet }

        container.addView(subHeader(title))
        // A group with no enabled actions shows a message line instead of buttons and returns
        // before the loop.
        if (shown.isEmpty()) {
            container.addView(TextView(ctx).apply {
                text = "Нет включённых кнопок в этой группе."
            })
            return
        }
        for (action in shown) {
            val b = Button(ctx).apply {
                text = KeyCustomization.labelFor(action)
                gravity = android.view.Gravity.START
                setOnClickListener { showSwapDialog(group, action, shown) }
            }
            container.addView(b)
        }
    }

    /**
     * The labels array is built from others, so dialog index i maps to others[i]. With a single
     * enabled action in the group, others is empty and only a toast appears.
     */
    private fun showSwapDialog(group: CustomizableGroup, action: KeyAction, currentOrder: List<KeyAction>) {
        val others = currentOrder.filter { it != action }
        if (others.isEmpty()) {
            Toast.makeText(this, "Больше нет включённых кнопок для обмена в этой группе", Toast.LENGTH_SHORT).show()
            return
        }
        val labels = others.map { KeyCustomization.labelFor(it) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("Поменять \"${KeyCustomization.labelFor(action)}\" местами с:")
            .setItems(labels) { _, i ->
                val ctx: Context = this
                val other = others[i]
                // The swap is applied to the full stored order, which is re-read here, rather than
                // the filtered list, so disabled actions keep their places. Example: stored [A, B,
                // C, D] with A, C and D enabled; swapping A with D saves [D, B, C, A].
                val reordered = swap(SettingsStore.getOrder(ctx, group), action, other)
                SettingsStore.setOrder(ctx, group, reordered)
                Toast.makeText(ctx, "Сохранено", Toast.LENGTH_SHORT).show()
                // Rebuilding redraws the group buttons in the new order.
                rebuild()
            }
            .setNegativeButton("Отмена", null)
            .show()
    }

    /**
     * Exchanges the first occurrences of a and b. Example: [A, B, C] with a=A, b=C gives [C, B,
     * A]. If either is absent, the input list is returned unchanged, and setOrder then saves the
     * same order again.
     */
    private fun swap(list: List<KeyAction>, a: KeyAction, b: KeyAction): List<KeyAction> {
        val ia = list.indexOf(a)
        val ib = list.indexOf(b)
        if (ia != -1 && ib != -1) {
            val result = list.toMutableList()
            result[ia] = b
            result[ib] = a
            return result
        }
        return list
    }
}
