/*
 * Keeps one fixed list that pairs each user-adjustable action with a settings label and a group,
 * and derives every default from it: the enabled set, the per-group order, the gesture targets,
 * labels and group lookups. Every function scans ALL on each call and builds a new collection, so
 * an edit to ALL changes all of these results at once.
 */
package com.zaldevel.keyboard.ime

/**
 * Registry of keys whose visibility and order the user can control.
 */
object KeyCustomization {
    /**
     * Entry order matters because defaultOrderFor keeps it within each group, so the TOP_BAR
     * default starts EMOJI, STYLE_TOGGLE, COPY. labelFor and groupOf take the first entry whose
     * action matches.
     */
    val ALL = listOf(
        CustomizableKeyInfo(KeyAction.EMOJI, "Смайлики", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.STYLE_TOGGLE, "Стилизация", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.COPY, "Копировать в буфер", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.PASTE, "Вставить из буфера", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.VOICE_INPUT, "Голосовой ввод", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(
            KeyAction.AUTO_LETTERS_TOGGLE,
            "Автопереход на буквы после символа (переключатель)",
            CustomizableGroup.TOP_BAR
        ),
        CustomizableKeyInfo(KeyAction.SHOW_CLIPBOARD, "Показать буфер обмена", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.CLIPBOARD_MENU, "Действия с буфером обмена android", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.CLEAR_CLIPBOARD, "Очистить буфер обмена android", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.CLEAR_EDITOR, "Очистить поле редактора", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.SELECT_ALL_COPY, "Выделить всё и копировать", CustomizableGroup.TOP_BAR),
        CustomizableKeyInfo(KeyAction.SYMBOLS, "Символы", CustomizableGroup.BOTTOM_ROW),
        CustomizableKeyInfo(KeyAction.LANGUAGE_SWITCH, "Смена языка", CustomizableGroup.BOTTOM_ROW),
        CustomizableKeyInfo(
            KeyAction.COMMA_OR_AT,
            "Запятая (или собачка @ в английской раскладке)",
            CustomizableGroup.BOTTOM_ROW
        ),
    )

    /** Default enabled set: every customizable action except STYLE_TOGGLE. */
    fun defaultEnabled(): Set<KeyAction> = ALL
        .filter { it.action != KeyAction.STYLE_TOGGLE }
        .map { it.action }
        .toSet()

    /** Default order for a group: the order of the group's entries in [ALL]. */
    fun defaultOrderFor(group: CustomizableGroup): List<KeyAction> =
        ALL.filter { it.group == group }.map { it.action }

    /**
     * e.g. COPY returns its label from ALL, ENTER returns "Enter", and an action outside ALL such
     * as SHIFT falls through to its enum name "SHIFT".
     */
    fun labelFor(action: KeyAction): String {
        ALL.firstOrNull { it.action == action }?.let { return it.label }
        // ENTER and BACKSPACE are gesture-assignable but not part of ALL,
        // so they get their own readable titles; anything else falls back to the enum name.
        return when (action) {
            KeyAction.ENTER -> "Enter"
            KeyAction.BACKSPACE -> "Удаление"
            else -> action.name
        }
    }

    /**
     * Actions that can be bound to a gesture: every [ALL] entry plus ENTER and BACKSPACE.
     */
    fun gestureAssignableActions(): List<KeyAction> =
        ALL.map { it.action } + listOf(KeyAction.ENTER, KeyAction.BACKSPACE)

    /**
     * Returns null for any action missing from ALL, ENTER and BACKSPACE included, even though
     * gestureAssignableActions offers them.
     */
    fun groupOf(action: KeyAction): CustomizableGroup? =
        ALL.firstOrNull { it.action == action }?.group
}
