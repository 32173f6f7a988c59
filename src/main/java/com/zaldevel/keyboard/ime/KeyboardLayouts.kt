/*
 * Builds every key layout the input method draws: letter layouts for four languages, two symbol
 * pages, a numeric keypad and the configurable top bar, each made of KeyDef keys grouped into
 * KeyRow rows. All four letter layouts pass through buildLettersLayout, which cases the rows by
 * shift state and adds the shared shift, backspace, bottom and optional digit and accent rows.
 * Each key has a spoken Russian description; French accented letters use French names instead.
 * Callers also use the long-press and phonetic lookups here, which take lowercase characters.
 */
package com.zaldevel.keyboard.ime

object KeyboardLayouts {

    /**
     * Width weight shared by the shift, backspace and enter keys, by both corner stacks of the
     * symbol pages and by the voice key in the top bar, so those keys stay the same size.
     */
    const val CORNER_STACK_WIDTH_WEIGHT = 1.5f
    /**
     * Lowercase letters whose keys get hasLongPress; the character a long press gives comes from
     * LONG_PRESS_REPLACEMENTS, so the two must list the same letters.
     */
    private val RUSSIAN_LONG_PRESS = setOf('е')
    private val UKRAINIAN_LONG_PRESS = setOf('г')

    /**
     * One replacement character per language and letter; English and French have no entry, so
     * lookups for them return null.
     */
    private val LONG_PRESS_REPLACEMENTS = mapOf(
        KeyboardLanguage.RUSSIAN to mapOf('е' to 'ё'),
        KeyboardLanguage.UKRAINIAN to mapOf('г' to 'ґ')
    )

    /**
     * Keyed by lowercase letter; it serves as the description override for French keys and as the
     * spoken name in spokenNameForReplacement, so uppercase keys reach it only after lowercasing.
     */
    private val FRENCH_LETTER_NAMES: Map<Char, String> = buildMap {
        put('é', "e accent aigu")
        put('è', "e accent grave")
        put('ê', "e accent circonflexe")
        put('ë', "e tréma")
        put('à', "a accent grave")
        put('â', "a accent circonflexe")
        put('ä', "a tréma")
        put('æ', "e dans l'a")
        put('ù', "u accent grave")
        put('û', "u accent circonflexe")
        put('ü', "u tréma")
        put('î', "i accent circonflexe")
        put('ï', "i tréma")
        put('ô', "o accent circonflexe")
        put('ö', "o tréma")
        put('œ', "e dans l'o")
        put('ç', "c cédille")
        put('ÿ', "y tréma")
    }

    /**
     * Every letter here has a variant string in LONG_PRESS_VARIANTS, so each French key marked for
     * long press has variants to offer.
     */
    private val FRENCH_LONG_PRESS = setOf('a', 'c', 'e', 'i', 'o', 'u', 'y')

    /**
     * Each value lists the variants in the order given, e.g. 'e' gives four choices starting with
     * 'é'; only French has an entry.
     */
    private val LONG_PRESS_VARIANTS = mapOf(
        KeyboardLanguage.FRENCH to mapOf(
            'a' to "àâæä",
            'c' to "ç",
            'e' to "éèêë",
            'i' to "îï",
            'o' to "ôœö",
            'u' to "ùûü",
            'y' to "ÿ"
        )
    )

    /**
     * Does not lowercase its input: (RUSSIAN, 'е') gives 'ё', but (RUSSIAN, 'Е') and any English
     * lookup give null.
     */
    fun longPressReplacementFor(language: KeyboardLanguage, lower: Char): Char? =
        LONG_PRESS_REPLACEMENTS[language]?.get(lower)

    /**
     * The Ukrainian 'ґ' case is checked first and only matches the lowercase letter; any other
     * character is lowercased for the French lookup, so 'É' yields "e accent aigu", and an unknown
     * character such as 'ё' is spoken as itself.
     */
    fun spokenNameForReplacement(replacement: Char): String {
        if (replacement == 'ґ') return "ґ, г с хвостиком"
        return FRENCH_LETTER_NAMES[replacement.lowercaseChar()] ?: replacement.toString()
    }

    /**
     * Returns null for any language without variants and for uppercase input, since no lowercasing
     * is done here.
     */
    fun longPressVariantsFor(language: KeyboardLanguage, lower: Char): String? =
        LONG_PRESS_VARIANTS[language]?.get(lower)

    /**
     * Covers all 33 letters of the Russian alphabet, keyed by lowercase letter.
     */
    val RUSSIAN_PHONETIC_WORDS: Map<Char, String> = mapOf(
        'а' to "анна",
        'б' to "борис",
        'в' to "василий",
        'г' to "григорий",
        'д' to "дмитрий",
        'е' to "елена",
        'ё' to "ёлка",
        'ж' to "женя",
        'з' to "зинаида",
        'и' to "иван",
        'й' to "иван краткий",
        'к' to "кирилл",
        'л' to "леонид",
        'м' to "михаил",
        'н' to "николай",
        'о' to "ольга",
        'п' to "павел",
        'р' to "роман",
        'с' to "семён",
        'т' to "татьяна",
        'у' to "ульяна",
        'ф' to "фёдор",
        'х' to "харитон",
        'ц' to "цапля",
        'ч' to "человек",
        'ш' to "шура",
        'щ' to "щука",
        'ъ' to "твёрдый знак",
        'ы' to "еры",
        'ь' to "мягкий знак",
        'э' to "эхо",
        'ю' to "юрий",
        'я' to "яков"
    )

    /**
     * Covers the 26 Latin letters, keyed by lowercase letter.
     */
    val ENGLISH_PHONETIC_WORDS: Map<Char, String> = mapOf(
        'a' to "alpha", 'b' to "bravo", 'c' to "charlie", 'd' to "delta",
        'e' to "echo", 'f' to "foxtrot", 'g' to "golf", 'h' to "hotel",
        'i' to "india", 'j' to "juliett", 'k' to "kilo", 'l' to "lima",
        'm' to "mike", 'n' to "november", 'o' to "oscar", 'p' to "papa",
        'q' to "quebec", 'r' to "romeo", 's' to "sierra", 't' to "tango",
        'u' to "uniform", 'v' to "victor", 'w' to "whiskey", 'x' to "x-ray",
        'y' to "yankee", 'z' to "zulu"
    )

    /**
     * Cyrillic and Latin keys never overlap, so at most one map can match; Ukrainian-only letters
     * such as 'ї', digits and symbols return null. Example: 'Q' lowercases to 'q' and returns
     * "quebec".
     */
    fun phoneticWordFor(c: Char): String? {
        val lower = c.lowercaseChar()
        return RUSSIAN_PHONETIC_WORDS[lower] ?: ENGLISH_PHONETIC_WORDS[lower]
    }

    /**
     * Builds one character key of the given width.
     */
    private fun charKey(
        c: Char,
        width: Float = 1f,
        announceUppercase: Boolean = false,
        longPressChars: Set<Char> = emptySet(),
        descriptionOverrides: Map<Char, String> = emptyMap()
    ): KeyDef {
        // Lookups use the lowercase form so an uppercase key keeps both its override name and its
        // long-press flag; e.g. 'É' with the French overrides is described as "заглавная e accent
        // aigu".
        val lower = c.lowercaseChar()
        val baseDescription = descriptionOverrides[lower] ?: c.toString()
        val description = if (announceUppercase) "заглавная $baseDescription" else baseDescription
        return KeyDef(
            action = KeyAction.CHARACTER,
            label = c.toString(),
            description = description,
            output = c,
            widthWeight = width,
            hasLongPress = lower in longPressChars
        )
    }

    /**
     * Fixed width 1 and no long press; the description is always given explicitly rather than
     * derived from the character.
     */
    private fun symbolKey(c: Char, description: String): KeyDef =
        KeyDef(
            action = KeyAction.CHARACTER,
            label = c.toString(),
            description = description,
            output = c,
            widthWeight = 1f
        )

    /**
     * Russian rows of 12, 11 and 9 letters; showAt is forced false, so a COMMA_OR_AT key always
     * shows a comma.
     */
    fun russianLetters(
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        spaceHasLongPress: Boolean
    ): KeyboardLayout = buildLettersLayout(
        baseRow1 = "йцукенгшщзхъ",
        baseRow2 = "фывапролджэ",
        baseRow3 = "ячсмитьбю",
        shiftState = shiftState,
        enabled = enabled,
        bottomRowOrder = bottomRowOrder,
        showDigitsRow = showDigitsRow,
        showAt = false,
        longPressChars = RUSSIAN_LONG_PRESS,
        spaceHasLongPress = spaceHasLongPress
    )

    /**
     * The only language that passes showAt through, and it has no long-press letters.
     */
    fun englishLetters(
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        showAt: Boolean,
        spaceHasLongPress: Boolean
    ): KeyboardLayout = buildLettersLayout(
        baseRow1 = "qwertyuiop",
        baseRow2 = "asdfghjkl",
        baseRow3 = "zxcvbnm",
        shiftState = shiftState,
        enabled = enabled,
        bottomRowOrder = bottomRowOrder,
        showDigitsRow = showDigitsRow,
        showAt = showAt,
        spaceHasLongPress = spaceHasLongPress
    )

    /**
     * Shares the Russian layout shape but swaps in Ukrainian letters and marks only 'г' for long
     * press.
     */
    fun ukrainianLetters(
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        spaceHasLongPress: Boolean
    ): KeyboardLayout = buildLettersLayout(
        baseRow1 = "йцукенгшщзхї",
        baseRow2 = "фівапролджє",
        baseRow3 = "ячсмитьбю",
        shiftState = shiftState,
        enabled = enabled,
        bottomRowOrder = bottomRowOrder,
        showDigitsRow = showDigitsRow,
        showAt = false,
        longPressChars = UKRAINIAN_LONG_PRESS,
        spaceHasLongPress = spaceHasLongPress
    )

    /**
     * AZERTY rows plus an extra accent row; the override map is widened with the apostrophe, which
     * appears on the accent row.
     */
    fun frenchLetters(
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        spaceHasLongPress: Boolean
    ): KeyboardLayout = buildLettersLayout(
        baseRow1 = "azertyuiop",
        baseRow2 = "qsdfghjklm",
        baseRow3 = "wxcvbn",
        shiftState = shiftState,
        enabled = enabled,
        bottomRowOrder = bottomRowOrder,
        showDigitsRow = showDigitsRow,
        showAt = false,
        longPressChars = FRENCH_LONG_PRESS,
        descriptionOverrides = FRENCH_LETTER_NAMES + mapOf('\'' to "апостроф"),
        spaceHasLongPress = spaceHasLongPress,
        accentRow = "éèêàùçœ'"
    )

    /**
     * No else branch, so adding a KeyboardLanguage entry fails to compile until it gets a branch
     * here; showAt reaches only englishLetters.
     */
    fun lettersFor(
        language: KeyboardLanguage,
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        showAt: Boolean,
        spaceHasLongPress: Boolean
    ): KeyboardLayout = when (language) {
        KeyboardLanguage.RUSSIAN -> russianLetters(
            shiftState,
            enabled,
            bottomRowOrder,
            showDigitsRow,
            spaceHasLongPress
        )
        KeyboardLanguage.ENGLISH -> englishLetters(
            shiftState,
            enabled,
            bottomRowOrder,
            showDigitsRow,
            showAt,
            spaceHasLongPress
        )
        KeyboardLanguage.UKRAINIAN -> ukrainianLetters(
            shiftState,
            enabled,
            bottomRowOrder,
            showDigitsRow,
            spaceHasLongPress
        )
        KeyboardLanguage.FRENCH -> frenchLetters(
            shiftState,
            enabled,
            bottomRowOrder,
            showDigitsRow,
            spaceHasLongPress
        )
    }

    /**
     * Builds a letter layout with, from top to bottom, optional digits, optional accents, three
     * letter rows and the bottom row; bottom keys come from bottomRowOrder filtered by enabled.
     */
    private fun buildLettersLayout(
        baseRow1: String,
        baseRow2: String,
        baseRow3: String,
        shiftState: ShiftState,
        enabled: Set<KeyAction>,
        bottomRowOrder: List<KeyAction>,
        showDigitsRow: Boolean,
        showAt: Boolean,
        longPressChars: Set<Char> = emptySet(),
        descriptionOverrides: Map<Char, String> = emptyMap(),
        spaceHasLongPress: Boolean = false,
        accentRow: String = ""
    ): KeyboardLayout {
        // ONE_SHOT and LOCKED both show capitals; this code keeps no record of what ends a
        // one-shot shift.
        val upper = shiftState != ShiftState.NONE
        val row1 = if (upper) baseRow1.uppercase() else baseRow1
        val row2 = if (upper) baseRow2.uppercase() else baseRow2
        val row3 = if (upper) baseRow3.uppercase() else baseRow3

        // Captures upper and the language maps so that all letter keys, except those on the accent
        // row, are built the same way.
        fun letterKey(c: Char): KeyDef = charKey(c, announceUppercase = upper, longPressChars = longPressChars, descriptionOverrides = descriptionOverrides)

        val firstRow = row1.map { letterKey(it) }
        val secondRow = row2.map { letterKey(it) }

        // Only a locked shift gets its own symbol; ONE_SHOT looks like NONE and differs only in
        // isToggleOn and the description.
        val shiftLabel = when (shiftState) {
            ShiftState.LOCKED -> "⇪"
            else -> "⇧"
        }
        val shiftDescription = when (shiftState) {
            ShiftState.NONE -> "заглавные буквы, выключено"
            ShiftState.ONE_SHOT -> "заглавные буквы, включено на одну букву"
            ShiftState.LOCKED -> "заглавные буквы, зафиксировано"
        }
        // Shift and backspace frame the third letter row at the corner width, and both are marked
        // for long press.
        val thirdRow = buildList {
            add(KeyDef(KeyAction.SHIFT, shiftLabel, shiftDescription, widthWeight = CORNER_STACK_WIDTH_WEIGHT, isToggleOn = upper, hasLongPress = true))
            addAll(row3.map { letterKey(it) })
            add(KeyDef(KeyAction.BACKSPACE, "⌫", "удалить", widthWeight = CORNER_STACK_WIDTH_WEIGHT, hasLongPress = true))
        }

        // Keys keep the order of bottomRowOrder; actions that are disabled or not handled by
        // bottomRowCustomKey are dropped, and a repeated action gives a repeated key.
        val bottomCenterKeys = bottomRowOrder
            .filter { it in enabled }
            .mapNotNull { bottomRowCustomKey(it, showAt) }

        // Space (weight 4), period and enter always end the row after the configurable keys,
        // whatever the settings.
        val bottomRow = KeyRow(
            bottomCenterKeys + listOf(
                KeyDef(KeyAction.SPACE, "", "пробел", output = ' ', widthWeight = 4f, hasLongPress = spaceHasLongPress),
                KeyDef(KeyAction.CHARACTER, ".", "точка", output = '.', widthWeight = 1f),
                KeyDef(KeyAction.ENTER, "⏎", "ввод", widthWeight = CORNER_STACK_WIDTH_WEIGHT)
            )
        )

        // Only French supplies an accent row; for other languages no row is added.
        val accentRows = if (accentRow.isEmpty()) {
            emptyList()
        } else {
            // Only letters get the capital prefix, so the apostrophe is described as just
            // "апостроф" even with shift on.
            val accentSymbols = if (upper) accentRow.uppercase() else accentRow
            listOf(KeyRow(accentSymbols.map { c ->
                charKey(
                    c,
                    announceUppercase = upper && c.isLetter(),
                    longPressChars = longPressChars,
                    descriptionOverrides = descriptionOverrides
                )
            }))
        }

        // French with the digits row on yields six rows: digits, accents, three letter rows,
        // bottom row.
        val rows = buildList {
            if (showDigitsRow) add(digitsRow())
            addAll(accentRows)
            add(KeyRow(firstRow))
            add(KeyRow(secondRow))
            add(KeyRow(thirdRow))
            add(bottomRow)
        }

        // Letter layouts set no corner stacks; enter and backspace sit in the rows instead.
        return KeyboardLayout(rows)
    }

    /**
     * Returns null for any action it does not draw, which the caller filters out with mapNotNull.
     */
    private fun bottomRowCustomKey(action: KeyAction, showAt: Boolean): KeyDef? = when (action) {
        KeyAction.SYMBOLS -> KeyDef(KeyAction.SYMBOLS, "?123", "символы", widthWeight = 1.3f)
        KeyAction.LANGUAGE_SWITCH -> KeyDef(KeyAction.LANGUAGE_SWITCH, "🌐", "смена языка", widthWeight = 1.3f)
        // The same action gives '@' or ',' depending on showAt; both output plain characters, not
        // a special action.
        KeyAction.COMMA_OR_AT -> if (showAt) {
            KeyDef(KeyAction.CHARACTER, "@", "собачка", output = '@', widthWeight = 1f)
        } else {
            KeyDef(KeyAction.CHARACTER, ",", "запятая", output = ',', widthWeight = 1f)
        }
        else -> null
    }

    /**
     * Keys use charKey defaults, so each digit is described as itself and has no long press.
     */
    private fun digitsRow(): KeyRow = KeyRow(
        listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0').map { charKey(it) }
    )

    /**
     * The symbol pages put enter and backspace in the corner stacks, so this tail holds only
     * comma, space and period.
     */
    private fun symbolsBottomRowTail(spaceHasLongPress: Boolean): KeyRow = KeyRow(
        listOf(
            KeyDef(KeyAction.CHARACTER, ",", "запятая", output = ',', widthWeight = 1f),
            KeyDef(KeyAction.SPACE, "", "пробел", output = ' ', widthWeight = 4f, hasLongPress = spaceHasLongPress),
            KeyDef(KeyAction.CHARACTER, ".", "точка", output = '.', widthWeight = 1f)
        )
    )

    /**
     * A fresh pair per call, used as the right stack of both symbol pages.
     */
    private fun symbolsBottomRightStack(): Pair<KeyDef, KeyDef> = Pair(
        KeyDef(KeyAction.BACKSPACE, "⌫", "удалить", widthWeight = CORNER_STACK_WIDTH_WEIGHT, hasLongPress = true),
        KeyDef(KeyAction.ENTER, "⏎", "ввод", widthWeight = CORNER_STACK_WIDTH_WEIGHT)
    )

    /**
     * First symbol page; its digit row is built inline and equals digitsRow(). The left stack
     * leads to moreSymbols or back to letters.
     */
    fun symbols(spaceHasLongPress: Boolean): KeyboardLayout = KeyboardLayout(
        rows = listOf(
            KeyRow(listOf('1', '2', '3', '4', '5', '6', '7', '8', '9', '0').map { charKey(it) }),
            KeyRow(
                listOf(
                    symbolKey('×', "умножение"),
                    symbolKey('÷', "деление"),
                    symbolKey('=', "равно"),
                    symbolKey('_', "нижнее подчёркивание"),
                    symbolKey('(', "открывающая скобка"),
                    symbolKey(')', "закрывающая скобка"),
                    symbolKey('№', "номер"),
                    symbolKey('-', "дефис"),
                    symbolKey('+', "плюс"),
                    symbolKey('@', "собачка")
                )
            ),
            KeyRow(
                listOf(
                    symbolKey(';', "точка с запятой"),
                    symbolKey('"', "кавычка"),
                    symbolKey('\'', "апостроф"),
                    symbolKey(':', "двоеточие"),
                    symbolKey('!', "восклицательный знак"),
                    symbolKey('?', "вопросительный знак")
                )
            ),
            symbolsBottomRowTail(spaceHasLongPress)
        ),
        bottomLeftStack = Pair(
            KeyDef(KeyAction.MORE_SYMBOLS, "=\\<", "дополнительные символы", widthWeight = CORNER_STACK_WIDTH_WEIGHT),
            KeyDef(KeyAction.LETTERS, "АБВ", "буквы", widthWeight = CORNER_STACK_WIDTH_WEIGHT)
        ),
        bottomRightStack = symbolsBottomRightStack()
    )

    /**
     * Second symbol page with three rows of 11 symbols; its left stack leads back to the first
     * page via SYMBOLS instead of MORE_SYMBOLS.
     */
    fun moreSymbols(spaceHasLongPress: Boolean): KeyboardLayout = KeyboardLayout(
        rows = listOf(
            digitsRow(),
            KeyRow(
                listOf(
                    symbolKey('~', "тильда"),
                    symbolKey('`', "обратный апостроф"),
                    symbolKey('•', "маркер списка"),
                    symbolKey('¶', "знак абзаца"),
                    symbolKey('∆', "дельта"),
                    symbolKey('$', "доллар"),
                    symbolKey('|', "вертикальная черта"),
                    symbolKey('/', "косая черта"),
                    symbolKey('\\', "обратная косая черта"),
                    symbolKey('{', "открывающая фигурная скобка"),
                    symbolKey('}', "закрывающая фигурная скобка")
                )
            ),
            KeyRow(
                listOf(
                    symbolKey('£', "фунт"),
                    symbolKey('¢', "цент"),
                    symbolKey('€', "евро"),
                    symbolKey('¥', "йена"),
                    symbolKey('^', "крышка"),
                    symbolKey('°', "градус"),
                    symbolKey('√', "квадратный корень"),
                    symbolKey('π', "число пи"),
                    symbolKey('*', "звёздочка"),
                    symbolKey('%', "процент"),
                    symbolKey('&', "амперсанд")
                )
            ),
            KeyRow(
                listOf(
                    symbolKey('©', "копирайт"),
                    symbolKey('®', "зарегистрированная торговая марка"),
                    symbolKey('™', "товарный знак"),
                    symbolKey('℅', "на адрес"),
                    symbolKey('#', "решётка"),
                    symbolKey('<', "меньше"),
                    symbolKey('>', "больше"),
                    symbolKey('[', "открывающая квадратная скобка"),
                    symbolKey(']', "закрывающая квадратная скобка"),
                    symbolKey('«', "открывающая кавычка ёлочка"),
                    symbolKey('»', "закрывающая кавычка ёлочка")
                )
            ),
            symbolsBottomRowTail(spaceHasLongPress)
        ),
        bottomLeftStack = Pair(
            KeyDef(KeyAction.SYMBOLS, "?123", "символы", widthWeight = CORNER_STACK_WIDTH_WEIGHT),
            KeyDef(KeyAction.LETTERS, "АБВ", "буквы", widthWeight = CORNER_STACK_WIDTH_WEIGHT)
        ),
        bottomRightStack = symbolsBottomRightStack()
    )

    /**
     * Phone-style keypad: three rows of three digits, then '*', '0', '#', then a row of four
     * control keys at weight 1.2.
     */
    fun numericKeypad(suppressZeroPlusHint: Boolean = false): KeyboardLayout {
        // Keeps the KeyDef default width and description equal to the digit itself.
        fun digit(c: Char, hasLongPress: Boolean = false): KeyDef = KeyDef(
            action = KeyAction.CHARACTER,
            label = c.toString(),
            description = c.toString(),
            output = c,
            hasLongPress = hasLongPress
        )

        // The flag changes only the spoken hint; the zero key stays marked for long press either
        // way.
        val zeroDescription = if (suppressZeroPlusHint) "0" else "0, или плюс если нажать с удержанием"
        return KeyboardLayout(
            rows = listOf(
                KeyRow(listOf(digit('1'), digit('2'), digit('3'))),
                KeyRow(listOf(digit('4'), digit('5'), digit('6'))),
                KeyRow(listOf(digit('7'), digit('8'), digit('9'))),
                KeyRow(
                    listOf(
                        symbolKey('*', "звёздочка"),
                        KeyDef(KeyAction.CHARACTER, "0", zeroDescription, output = '0', hasLongPress = true),
                        symbolKey('#', "решётка")
                    )
                ),
                KeyRow(
                    listOf(
                        KeyDef(KeyAction.LANGUAGE_SWITCH, "🌐", "смена языка", widthWeight = 1.2f),
                        KeyDef(KeyAction.LETTERS, "АБВ", "буквы", widthWeight = 1.2f),
                        KeyDef(KeyAction.CHARACTER, ".", "точка", output = '.', widthWeight = 1.2f),
                        KeyDef(KeyAction.BACKSPACE, "⌫", "удалить", widthWeight = 1.2f, hasLongPress = true)
                    )
                )
            )
        )
    }

    /**
     * Builds the top bar: settings first unless hidden, then the enabled actions in the given
     * order.
     */
    fun topBar(
        voiceActive: Boolean,
        currentStyle: TextStyle,
        autoLettersEnabled: Boolean,
        hideSettingsIcon: Boolean,
        enabled: Set<KeyAction>,
        order: List<KeyAction>
    ): KeyRow {
        val keys = mutableListOf<KeyDef>()
        if (!hideSettingsIcon) {
            keys.add(KeyDef(KeyAction.SETTINGS, "⚙", "настройки клавиатуры"))
        }
        // Order comes from the list, not the enabled set; duplicates in order give duplicate keys.
        for (action in order) {
            if (action !in enabled) continue
            val key = when (action) {
                // While voice input is active the label and description change; the key is wider
                // than the other top-bar keys.
                KeyAction.VOICE_INPUT -> KeyDef(
                    action = KeyAction.VOICE_INPUT,
                    label = if (voiceActive) "●" else "🎤",
                    description = if (voiceActive) "идёт распознавание" else "голосовой ввод",
                    widthWeight = CORNER_STACK_WIDTH_WEIGHT
                )
                KeyAction.SHOW_CLIPBOARD -> KeyDef(KeyAction.SHOW_CLIPBOARD, "📋", "показать буфер обмена")
                // Shows the current style's label in the description; on for any style except
                // NONE.
                KeyAction.STYLE_TOGGLE -> KeyDef(
                    KeyAction.STYLE_TOGGLE,
                    "🎨",
                    "стилизация: ${currentStyle.label}",
                    isToggleOn = currentStyle != TextStyle.NONE
                )
                KeyAction.AUTO_LETTERS_TOGGLE -> KeyDef(
                    action = KeyAction.AUTO_LETTERS_TOGGLE,
                    label = "🔤",
                    description = if (autoLettersEnabled) "автопереход на буквы: включено" else "автопереход на буквы: выключено",
                    isToggleOn = autoLettersEnabled
                )
                KeyAction.EMOJI -> KeyDef(KeyAction.EMOJI, "🙂", "смайлики")
                KeyAction.COPY -> KeyDef(KeyAction.COPY, "⧉", "копировать в буфер")
                KeyAction.PASTE -> KeyDef(KeyAction.PASTE, "⧈", "вставить из буфера")
                KeyAction.CLIPBOARD_MENU -> KeyDef(KeyAction.CLIPBOARD_MENU, "📎", "действия с буфером")
                KeyAction.CLEAR_EDITOR -> KeyDef(KeyAction.CLEAR_EDITOR, "🗑", "очистить поле редактора")
                KeyAction.CLEAR_CLIPBOARD -> KeyDef(KeyAction.CLEAR_CLIPBOARD, "🚫📋", "очистить буфер обмена")
                KeyAction.SELECT_ALL_COPY -> KeyDef(KeyAction.SELECT_ALL_COPY, "⛶⧉", "выделить всё и скопировать")
                else -> null
            }
            if (key != null) keys.add(key)
        }
        return KeyRow(keys)
    }
}
