/*
 * Reads and writes the keyboard's settings as separate SharedPreferences entries, each with a
 * typed getter that falls back to a fixed default when the entry is absent or cannot be parsed.
 * Enum settings are saved by constant name and parsed with valueOf inside runCatching, while
 * numeric settings are clamped to a range on both write and read. Action orders, languages and
 * favorite emoji are saved as comma-joined text, and clipboard history, clipboard cells and hotkey
 * bindings are saved as JSON arrays. The object holds no state of its own: every call looks up the
 * default preferences for the given Context, and writes go through apply(), so the in-memory value
 * changes at once and the disk write follows later. The list operations read the current list
 * through a getter, change it, and then rewrite the whole entry.
 */
package com.zaldevel.keyboard.ime

import android.content.Context
import androidx.preference.PreferenceManager
import com.zaldevel.keyboard.ActionLog
import com.zaldevel.keyboard.sound.HapticStrength
import com.zaldevel.keyboard.sound.KeySoundCategory
import com.zaldevel.keyboard.voice.GeminiModel
import com.zaldevel.keyboard.voice.GigaChatModel
import com.zaldevel.keyboard.voice.GrokModel
import com.zaldevel.keyboard.voice.WhisperModelOption
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persistence for user preferences and the customizable keyboard layout,
 * backed by the default SharedPreferences.
 */
object SettingsStore {

    /**
     * These strings are the persisted identifiers, so changing one makes existing stored values
     * unreachable and the getters return their defaults instead.
     */
    private const val KEY_ENABLED_ACTIONS = "enabled_customizable_actions"
    private const val KEY_TOP_BAR_ORDER = "top_bar_order"
    private const val KEY_BOTTOM_ROW_ORDER = "bottom_row_order"
    private const val KEY_RECOGNITION_SERVICE = "recognition_service"
    private const val KEY_INSERT_ON_SECOND_GESTURE = "voice_insert_on_second_gesture"
    private const val KEY_AUTO_INSERT_SILENCE_MS = "voice_auto_insert_silence_ms"
    private const val KEY_GIGACHAT_API_KEY = "gigachat_api_key"
    private const val KEY_GIGACHAT_MODEL = "gigachat_model"
    private const val KEY_GROK_API_KEY = "grok_api_key"
    private const val KEY_GROK_MODEL = "grok_model"
    private const val KEY_GEMINI_API_KEY = "gemini_api_key"
    private const val KEY_GEMINI_MODEL = "gemini_model"
    private const val KEY_POLZA_AI_API_KEY = "polza_ai_api_key"
    private const val KEY_POLZA_AI_MODEL = "polza_ai_model"
    /**
     * Returned by getPolzaAiModelId whenever no model id has been saved.
     */
    private const val DEFAULT_POLZA_AI_MODEL = "openai/gpt-4o"
    private const val KEY_RECORDING_SOUND_ENABLED = "recording_sound_enabled"
    private const val KEY_RECORDING_VIBRATION_ENABLED = "recording_vibration_enabled"
    private const val KEY_RECORDING_SOUND_VOLUME = "recording_sound_volume_percent"
    private const val KEY_RECORDING_START_SOUND = "recording_start_sound_file"
    private const val KEY_RECORDING_STOP_SOUND = "recording_stop_sound_file"
    private const val KEY_INSERTION_SOUND_ENABLED = "insertion_sound_enabled"
    private const val KEY_HAPTIC_ENABLED = "haptic_feedback_enabled"
    private const val KEY_HAPTIC_STRENGTH = "haptic_feedback_strength"
    /**
     * The two markers have the same value but are written under different keys (key sound entries
     * and gesture entries), so they cannot collide. Each records an explicit "none" choice that
     * must be told apart from an entry that was never written.
     */
    private const val KEY_SOUND_NONE_MARKER = "__none__"
    private const val GESTURE_NONE_MARKER = "__none__"
    private const val KEY_ALWAYS_SHOW_DIGITS = "always_show_digits_row"
    private const val KEY_KEYBOARD_HEIGHT = "keyboard_height_option"
    private const val KEY_WHISPER_MODEL = "whisper_model_option"
    private const val KEY_COMMA_TO_AT = "comma_replaced_with_at"
    private const val KEY_AUTO_SWITCH_TO_LETTERS = "auto_switch_to_letters_after_symbol"
    private const val KEY_AUTO_SPACE_PUNCTUATION = "auto_space_after_punctuation"
    private const val KEY_HIDE_SETTINGS_ICON = "hide_settings_icon"
    private const val KEY_SELECTED_LANGUAGES = "selected_input_languages"
    private const val KEY_NUMERIC_IN_LANGUAGE_CYCLE = "numeric_keypad_in_language_cycle"
    private const val KEY_SOUND_VOLUME = "feedback_sound_volume_percent"
    private const val KEY_BACKSPACE_REPEAT_INTERVAL = "backspace_repeat_interval_ms"
    private const val KEY_TEXT_STYLE = "text_style"
    private const val KEY_BACKGROUND_COLOR = "background_color_option"
    private const val KEY_FONT_COLOR = "font_color_option"
    private const val KEY_EMOJI_BACKGROUND_COLOR = "emoji_background_color_option"
    private const val KEY_SETTINGS_WINDOW_COLOR_ENABLED = "settings_window_color_enabled"
    private const val KEY_SETTINGS_WINDOW_COLOR = "settings_window_color_option"
    private const val KEY_PHONETIC_ANNOUNCEMENT = "phonetic_letter_announcement_enabled"
    private const val KEY_PHONETIC_INTERVAL_MS = "phonetic_announcement_interval_ms"
    private const val KEY_LONG_PRESS_GRACE_TIMEOUT_MS = "long_press_grace_timeout_ms"
    private const val KEY_DOUBLE_SPACE_PERIOD_ENABLED = "double_space_period_enabled"
    private const val KEY_DOUBLE_SPACE_PERIOD_TIMEOUT_MS = "double_space_period_timeout_ms"
    private const val KEY_DOUBLE_ENTER_SEND_ENABLED = "double_enter_send_enabled"
    private const val KEY_DOUBLE_ENTER_SEND_TIMEOUT_MS = "double_enter_send_timeout_ms"
    private const val KEY_SUPPRESS_ZERO_PLUS_HINT = "suppress_zero_plus_hint"
    private const val KEY_FAST_WORD_DELETE_ENABLED = "fast_word_delete_enabled"
    private const val KEY_FAST_WORD_DELETE_THRESHOLD = "fast_word_delete_threshold"
    private const val KEY_FAST_WORD_DELETE_INTERVAL_MS = "fast_word_delete_interval_ms"
    private const val KEY_SPACE_HOLD_ACTION = "space_hold_action"
    private const val KEY_CLIPBOARD_HISTORY_ENABLED = "clipboard_history_enabled"
    private const val KEY_CLIPBOARD_HISTORY_ITEMS = "clipboard_history_items"
    /**
     * Upper bound on clipboard history length, applied by addClipboardHistoryEntry after the new
     * text is moved to the front.
     */
    private const val CLIPBOARD_HISTORY_MAX = 5
    private const val KEY_CLIPBOARD_CELLS = "clipboard_cells"
    /**
     * Fixed number of clipboard cells: getClipboardCells always returns exactly this many, and the
     * cell accessors ignore indices outside 0 until this value.
     */
    const val CLIPBOARD_CELLS_COUNT = 10
    private const val KEY_AUTO_CHECK_UPDATES = "auto_check_updates"
    private const val KEY_LAST_UPDATE_CHECK_TIME = "last_update_check_time"
    private const val KEY_FAVORITE_EMOJI = "favorite_emoji"
    private const val KEY_PHYSICAL_KEYBOARD_OVERRIDE_ENABLED = "physical_keyboard_override_enabled"
    private const val KEY_HOTKEY_BINDINGS = "hotkey_bindings"
    private const val KEY_LOGGING_DISABLED = "logging_disabled"

    /**
     * Used only while the favorite emoji entry has never been written; once a list is saved, even
     * an empty one, these no longer appear.
     */
    private val DEFAULT_FAVORITE_EMOJI = listOf("🐫", "🐪", "🐭", "😭", "😗")
    /**
     * Applied after each addition, so the entries at the end of the list are the ones dropped.
     */
    private const val MAX_FAVORITE_EMOJI = 30

    private const val KEY_STICKY_FOCUS_ENABLED = "sticky_focus_enabled"
    private const val KEY_STICKY_FOCUS_TIMEOUT_MS = "sticky_focus_timeout_ms"
    /**
     * Limits used by both the getter and the setter below. For example, a stored 50 reads back as
     * 100, and a request for 20_000 is saved as 10_000.
     */
    const val MIN_STICKY_FOCUS_TIMEOUT_MS = 100L
    const val MAX_STICKY_FOCUS_TIMEOUT_MS = 10_000L
    const val DEFAULT_STICKY_FOCUS_TIMEOUT_MS = 350L

    private const val KEY_SHIFT_DOUBLE_PRESS_WINDOW_MS = "shift_double_press_window_ms"
    const val MIN_SHIFT_DOUBLE_PRESS_WINDOW_MS = 100L
    const val MAX_SHIFT_DOUBLE_PRESS_WINDOW_MS = 3_000L
    const val DEFAULT_SHIFT_DOUBLE_PRESS_WINDOW_MS = 600L

    fun isStickyFocusEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_STICKY_FOCUS_ENABLED, false)

    fun setStickyFocusEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_STICKY_FOCUS_ENABLED, enabled).apply()
    }

    /**
     * Clamping on read as well as on write means any stored long outside the range, however it got
     * there, still yields a timeout within the limits.
     */
    fun getStickyFocusTimeoutMs(context: Context): Long =
        prefs(context).getLong(KEY_STICKY_FOCUS_TIMEOUT_MS, DEFAULT_STICKY_FOCUS_TIMEOUT_MS)
            .coerceIn(MIN_STICKY_FOCUS_TIMEOUT_MS, MAX_STICKY_FOCUS_TIMEOUT_MS)

    /**
     * Clamps before saving, so the stored value is inside the range even when the caller passes
     * something outside it.
     */
    fun setStickyFocusTimeoutMs(context: Context, valueMs: Long) {
        val clamped = valueMs.coerceIn(MIN_STICKY_FOCUS_TIMEOUT_MS, MAX_STICKY_FOCUS_TIMEOUT_MS)
        prefs(context).edit().putLong(KEY_STICKY_FOCUS_TIMEOUT_MS, clamped).apply()
    }

    /**
     * With the 600 ms default, a stored 5_000 reads as 3_000 and a stored 0 reads as 100.
     */
    fun getShiftDoublePressWindowMs(context: Context): Long =
        prefs(context)
            .getLong(KEY_SHIFT_DOUBLE_PRESS_WINDOW_MS, DEFAULT_SHIFT_DOUBLE_PRESS_WINDOW_MS)
            .coerceIn(
                MIN_SHIFT_DOUBLE_PRESS_WINDOW_MS,
                MAX_SHIFT_DOUBLE_PRESS_WINDOW_MS,
            )

    fun setShiftDoublePressWindowMs(context: Context, valueMs: Long) {
        val clamped = valueMs.coerceIn(
            MIN_SHIFT_DOUBLE_PRESS_WINDOW_MS,
            MAX_SHIFT_DOUBLE_PRESS_WINDOW_MS,
        )
        prefs(context).edit().putLong(KEY_SHIFT_DOUBLE_PRESS_WINDOW_MS, clamped).apply()
    }

    /**
     * The defaults from KeyCustomization are returned only when nothing has ever been saved. A
     * saved set whose names no longer match any KeyAction constant yields a smaller set, down to
     * an empty one, instead of falling back to the defaults.
     */
    fun getEnabledActions(context: Context): Set<KeyAction> {
        val stored = prefs(context).getStringSet(KEY_ENABLED_ACTIONS, null)
            ?: return KeyCustomization.defaultEnabled()
        return stored.mapNotNull { runCatching { KeyAction.valueOf(it) }.getOrNull() }
            .toSet()
            .ifEmpty { emptySet() }
    }

    /**
     * Stores constant names rather than ordinals, so reordering the KeyAction enum does not change
     * which actions are enabled.
     */
    fun setEnabledActions(context: Context, actions: Set<KeyAction>) {
        prefs(context).edit()
            .putStringSet(KEY_ENABLED_ACTIONS, actions.map { it.name }.toSet())
            .apply()
    }

    /**
     * Reference list for each group: getOrder uses it both as the fallback and as the exact set of
     * actions a saved order must contain.
     */
    private fun defaultOrderFor(group: CustomizableGroup): List<KeyAction> = when (group) {
        CustomizableGroup.TOP_BAR -> listOf(
            KeyAction.EMOJI, KeyAction.PASTE, KeyAction.COPY, KeyAction.STYLE_TOGGLE,
            KeyAction.VOICE_INPUT, KeyAction.AUTO_LETTERS_TOGGLE, KeyAction.SHOW_CLIPBOARD,
            KeyAction.CLIPBOARD_MENU, KeyAction.CLEAR_CLIPBOARD, KeyAction.CLEAR_EDITOR,
            KeyAction.SELECT_ALL_COPY,
        )
        CustomizableGroup.BOTTOM_ROW -> listOf(
            KeyAction.SYMBOLS, KeyAction.COMMA_OR_AT, KeyAction.LANGUAGE_SWITCH,
        )
    }

    /**
     * A saved order is accepted only if it names the same actions as the group's default list, in
     * any order. Unknown names are dropped before the comparison, so a saved string that lacks one
     * action or contains an unrecognised one fails it, and the default order is returned. Example:
     * a top bar string listing all eleven default actions with PASTE first is returned as saved,
     * but the same string without COPY gives the default list.
     */
    fun getOrder(context: Context, group: CustomizableGroup): List<KeyAction> {
        val key = if (group == CustomizableGroup.TOP_BAR) KEY_TOP_BAR_ORDER else KEY_BOTTOM_ROW_ORDER
        val defaults = defaultOrderFor(group)
        val raw = prefs(context).getString(key, null) ?: return defaults
        // An empty stored string splits into a single empty piece, which valueOf rejects, so the
        // parsed list is empty and the defaults are returned.
        val parsed = raw.split(",").mapNotNull { runCatching { KeyAction.valueOf(it) }.getOrNull() }
        return if (parsed.toSet() == defaults.toSet()) parsed else defaults
    }

    /**
     * Writes the order without checking it. The consistency check happens only in getOrder, so a
     * saved order that lacks an action is stored but never returned.
     */
    fun setOrder(context: Context, group: CustomizableGroup, order: List<KeyAction>) {
        val key = if (group == CustomizableGroup.TOP_BAR) KEY_TOP_BAR_ORDER else KEY_BOTTOM_ROW_ORDER
        prefs(context).edit().putString(key, order.joinToString(",") { it.name }).apply()
    }

    /**
     * Like the other enum getters, this parses the stored constant name, and both an absent entry
     * and a name no longer in the enum give the default, here WHISPER.
     */
    fun getRecognitionService(context: Context): RecognitionService {
        val raw = prefs(context).getString(KEY_RECOGNITION_SERVICE, null)
        return raw?.let { runCatching { RecognitionService.valueOf(it) }.getOrNull() }
            ?: RecognitionService.WHISPER
    }

    fun setRecognitionService(context: Context, service: RecognitionService) {
        prefs(context).edit().putString(KEY_RECOGNITION_SERVICE, service.name).apply()
    }

    fun isInsertOnSecondGesture(context: Context): Boolean =
        prefs(context).getBoolean(KEY_INSERT_ON_SECOND_GESTURE, true)

    fun setInsertOnSecondGesture(context: Context, value: Boolean) {
        prefs(context).edit().putBoolean(KEY_INSERT_ON_SECOND_GESTURE, value).apply()
    }

    /**
     * The silence delay stays between 300 ms and 60 s on both read and write and defaults to 2 s,
     * using the constants declared just below.
     */
    fun getAutoInsertSilenceMs(context: Context): Int =
        prefs(context)
            .getInt(KEY_AUTO_INSERT_SILENCE_MS, DEFAULT_AUTO_INSERT_SILENCE_MS)
            .coerceIn(MIN_AUTO_INSERT_SILENCE_MS, MAX_AUTO_INSERT_SILENCE_MS)

    fun setAutoInsertSilenceMs(context: Context, value: Int) {
        prefs(context).edit()
            .putInt(
                KEY_AUTO_INSERT_SILENCE_MS,
                value.coerceIn(MIN_AUTO_INSERT_SILENCE_MS, MAX_AUTO_INSERT_SILENCE_MS),
            )
            .apply()
    }

    /**
     * Referenced above their declaration, which works because const vals in an object are
     * compile-time constants.
     */
    const val MIN_AUTO_INSERT_SILENCE_MS = 300
    const val MAX_AUTO_INSERT_SILENCE_MS = 60_000
    const val DEFAULT_AUTO_INSERT_SILENCE_MS = 2_000

    /**
     * Never returns null: an empty string means no key has been saved. The other API key getters
     * follow the same rule.
     */
    fun getGigaChatApiKey(context: Context): String =
        prefs(context).getString(KEY_GIGACHAT_API_KEY, "") ?: ""

    fun setGigaChatApiKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_GIGACHAT_API_KEY, key).apply()
    }

    fun getGrokApiKey(context: Context): String =
        prefs(context).getString(KEY_GROK_API_KEY, "") ?: ""

    fun setGrokApiKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_GROK_API_KEY, key).apply()
    }

    fun getGeminiApiKey(context: Context): String =
        prefs(context).getString(KEY_GEMINI_API_KEY, "") ?: ""

    fun setGeminiApiKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_GEMINI_API_KEY, key).apply()
    }

    fun getPolzaAiApiKey(context: Context): String =
        prefs(context).getString(KEY_POLZA_AI_API_KEY, "") ?: ""

    fun setPolzaAiApiKey(context: Context, key: String) {
        prefs(context).edit().putString(KEY_POLZA_AI_API_KEY, key).apply()
    }

    /**
     * The model id is free text, not an enum, so any saved string is returned unchanged. The
     * default applies only when nothing is saved.
     */
    fun getPolzaAiModelId(context: Context): String =
        prefs(context).getString(KEY_POLZA_AI_MODEL, DEFAULT_POLZA_AI_MODEL)
            ?: DEFAULT_POLZA_AI_MODEL

    fun setPolzaAiModelId(context: Context, modelId: String) {
        prefs(context).edit().putString(KEY_POLZA_AI_MODEL, modelId).apply()
    }

    fun getGigaChatModel(context: Context): GigaChatModel {
        val raw = prefs(context).getString(KEY_GIGACHAT_MODEL, null)
        return raw?.let { runCatching { GigaChatModel.valueOf(it) }.getOrNull() }
            ?: GigaChatModel.GIGACHAT
    }

    fun setGigaChatModel(context: Context, model: GigaChatModel) {
        prefs(context).edit().putString(KEY_GIGACHAT_MODEL, model.name).apply()
    }

    fun getGrokModel(context: Context): GrokModel {
        val raw = prefs(context).getString(KEY_GROK_MODEL, null)
        return raw?.let { runCatching { GrokModel.valueOf(it) }.getOrNull() }
            ?: GrokModel.WHISPER_LARGE_V3
    }

    fun setGrokModel(context: Context, model: GrokModel) {
        prefs(context).edit().putString(KEY_GROK_MODEL, model.name).apply()
    }

    fun getGeminiModel(context: Context): GeminiModel {
        val raw = prefs(context).getString(KEY_GEMINI_MODEL, null)
        return raw?.let { runCatching { GeminiModel.valueOf(it) }.getOrNull() }
            ?: GeminiModel.GEMINI_FLASH
    }

    fun setGeminiModel(context: Context, model: GeminiModel) {
        prefs(context).edit().putString(KEY_GEMINI_MODEL, model.name).apply()
    }

    fun isRecordingSoundEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDING_SOUND_ENABLED, true)

    fun setRecordingSoundEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RECORDING_SOUND_ENABLED, enabled).apply()
    }

    fun isRecordingVibrationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_RECORDING_VIBRATION_ENABLED, true)

    fun setRecordingVibrationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_RECORDING_VIBRATION_ENABLED, enabled).apply()
    }

    /**
     * Volume percentage is kept within 0..100 and defaults to full volume.
     */
    fun getRecordingSoundVolumePercent(context: Context): Int =
        prefs(context).getInt(KEY_RECORDING_SOUND_VOLUME, 100).coerceIn(0, 100)

    fun setRecordingSoundVolumePercent(context: Context, percent: Int) {
        prefs(context).edit()
            .putInt(KEY_RECORDING_SOUND_VOLUME, percent.coerceIn(0, 100))
            .apply()
    }

    /**
     * Null means no custom sound has been chosen. Passing null to the setter removes the entry,
     * because SharedPreferences treats putString with a null value as remove.
     */
    fun getRecordingStartSound(context: Context): String? =
        prefs(context).getString(KEY_RECORDING_START_SOUND, null)

    fun setRecordingStartSound(context: Context, fileName: String?) {
        prefs(context).edit().putString(KEY_RECORDING_START_SOUND, fileName).apply()
    }

    fun getRecordingStopSound(context: Context): String? =
        prefs(context).getString(KEY_RECORDING_STOP_SOUND, null)

    fun setRecordingStopSound(context: Context, fileName: String?) {
        prefs(context).edit().putString(KEY_RECORDING_STOP_SOUND, fileName).apply()
    }

    fun isInsertionSoundEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_INSERTION_SOUND_ENABLED, false)

    fun setInsertionSoundEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_INSERTION_SOUND_ENABLED, enabled).apply()
    }

    fun isHapticFeedbackEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HAPTIC_ENABLED, false)

    fun setHapticFeedbackEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_HAPTIC_ENABLED, enabled).apply()
    }

    fun getHapticStrength(context: Context): HapticStrength {
        val raw = prefs(context).getString(KEY_HAPTIC_STRENGTH, null)
        return raw?.let { runCatching { HapticStrength.valueOf(it) }.getOrNull() }
            ?: HapticStrength.MEDIUM
    }

    fun setHapticStrength(context: Context, strength: HapticStrength) {
        prefs(context).edit().putString(KEY_HAPTIC_STRENGTH, strength.name).apply()
    }

    /**
     * Builds one preference key per category from the constant name. A new KeySoundCategory
     * constant therefore needs no key constant, but the exhaustive when in getKeySound needs a new
     * branch.
     */
    private fun keySoundKey(category: KeySoundCategory) = "key_sound_" + category.name

    /**
     * Has three outcomes: an absent entry returns the category's built-in file name, the none
     * marker returns null (sound off), and any other stored value is returned as the file name.
     */
    fun getKeySound(context: Context, category: KeySoundCategory): String? {
        val default = when (category) {
            KeySoundCategory.LETTERS_SYMBOLS -> "sound_5.ogg"
            KeySoundCategory.ENTER -> "sound_2.ogg"
            KeySoundCategory.BACKSPACE -> "sound_10.ogg"
            KeySoundCategory.OTHER -> "sound_4.ogg"
        }
        val stored = prefs(context).getString(keySoundKey(category), default)
        return if (stored == KEY_SOUND_NONE_MARKER) null else stored
    }

    /**
     * Null or blank input is saved as the none marker rather than removing the entry, because a
     * removed entry would make getKeySound return the category default instead of silence.
     */
    fun setKeySound(context: Context, category: KeySoundCategory, fileName: String?) {
        val stored = if (fileName.isNullOrBlank()) KEY_SOUND_NONE_MARKER else fileName
        prefs(context).edit().putString(keySoundKey(category), stored).apply()
    }

    fun isAlwaysShowDigitsRow(context: Context): Boolean =
        prefs(context).getBoolean(KEY_ALWAYS_SHOW_DIGITS, true)

    fun setAlwaysShowDigitsRow(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_ALWAYS_SHOW_DIGITS, enabled).apply()
    }

    fun getKeyboardHeightOption(context: Context): KeyboardHeightOption {
        val raw = prefs(context).getString(KEY_KEYBOARD_HEIGHT, null)
        return raw?.let { runCatching { KeyboardHeightOption.valueOf(it) }.getOrNull() }
            ?: KeyboardHeightOption.SMALL
    }

    fun setKeyboardHeightOption(context: Context, option: KeyboardHeightOption) {
        prefs(context).edit().putString(KEY_KEYBOARD_HEIGHT, option.name).apply()
    }

    fun getWhisperModelOption(context: Context): WhisperModelOption {
        val raw = prefs(context).getString(KEY_WHISPER_MODEL, null)
        return raw?.let { runCatching { WhisperModelOption.valueOf(it) }.getOrNull() }
            ?: WhisperModelOption.BASE
    }

    fun setWhisperModelOption(context: Context, option: WhisperModelOption) {
        prefs(context).edit().putString(KEY_WHISPER_MODEL, option.name).apply()
    }

    fun isCommaReplacedWithAt(context: Context): Boolean =
        prefs(context).getBoolean(KEY_COMMA_TO_AT, true)

    fun setCommaReplacedWithAt(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_COMMA_TO_AT, enabled).apply()
    }

    fun isAutoSwitchToLettersEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_SWITCH_TO_LETTERS, false)

    fun setAutoSwitchToLettersEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SWITCH_TO_LETTERS, enabled).apply()
    }

    fun isAutoSpaceAfterPunctuationEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_SPACE_PUNCTUATION, true)

    fun setAutoSpaceAfterPunctuationEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_SPACE_PUNCTUATION, enabled).apply()
    }

    fun isSettingsIconHidden(context: Context): Boolean =
        prefs(context).getBoolean(KEY_HIDE_SETTINGS_ICON, false)

    fun setSettingsIconHidden(context: Context, hidden: Boolean) {
        prefs(context).edit().putBoolean(KEY_HIDE_SETTINGS_ICON, hidden).apply()
    }

    /**
     * If the entry is absent or none of its names can be parsed, the result is Russian plus
     * English. A partly valid list keeps only the recognised languages, in saved order.
     */
    fun getSelectedInputLanguages(context: Context): List<KeyboardLanguage> {
        val raw = prefs(context).getString(KEY_SELECTED_LANGUAGES, null)
            ?: return listOf(KeyboardLanguage.RUSSIAN, KeyboardLanguage.ENGLISH)
        val parsed = raw.split(",")
            .mapNotNull { runCatching { KeyboardLanguage.valueOf(it) }.getOrNull() }
        return parsed.ifEmpty { listOf(KeyboardLanguage.RUSSIAN, KeyboardLanguage.ENGLISH) }
    }

    /**
     * An empty selection is never saved as empty; it is replaced by Russian alone, so the next
     * read returns that single language rather than the two-language default.
     */
    fun setSelectedInputLanguages(context: Context, languages: List<KeyboardLanguage>) {
        val toSave = if (languages.isEmpty()) listOf(KeyboardLanguage.RUSSIAN) else languages
        prefs(context).edit()
            .putString(KEY_SELECTED_LANGUAGES, toSave.joinToString(",") { it.name })
            .apply()
    }

    fun isNumericKeypadInLanguageCycle(context: Context): Boolean =
        prefs(context).getBoolean(KEY_NUMERIC_IN_LANGUAGE_CYCLE, false)

    fun setNumericKeypadInLanguageCycle(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_NUMERIC_IN_LANGUAGE_CYCLE, enabled).apply()
    }

    fun getSoundVolumePercent(context: Context): Int =
        prefs(context).getInt(KEY_SOUND_VOLUME, 100).coerceIn(0, 100)

    fun setSoundVolumePercent(context: Context, percent: Int) {
        prefs(context).edit().putInt(KEY_SOUND_VOLUME, percent.coerceIn(0, 100)).apply()
    }

    /**
     * Repeat interval in milliseconds, kept within 10..500 and defaulting to 100, using the
     * constants declared below.
     */
    fun getBackspaceRepeatIntervalMs(context: Context): Long =
        prefs(context).getLong(KEY_BACKSPACE_REPEAT_INTERVAL, DEFAULT_BACKSPACE_REPEAT_INTERVAL_MS)
            .coerceIn(MIN_BACKSPACE_REPEAT_INTERVAL_MS, MAX_BACKSPACE_REPEAT_INTERVAL_MS)

    fun setBackspaceRepeatIntervalMs(context: Context, valueMs: Long) {
        val clamped = valueMs.coerceIn(MIN_BACKSPACE_REPEAT_INTERVAL_MS, MAX_BACKSPACE_REPEAT_INTERVAL_MS)
        prefs(context).edit().putLong(KEY_BACKSPACE_REPEAT_INTERVAL, clamped).apply()
    }

    const val MIN_BACKSPACE_REPEAT_INTERVAL_MS = 10L
    const val MAX_BACKSPACE_REPEAT_INTERVAL_MS = 500L
    const val DEFAULT_BACKSPACE_REPEAT_INTERVAL_MS = 100L

    fun getTextStyle(context: Context): TextStyle {
        val raw = prefs(context).getString(KEY_TEXT_STYLE, null)
        return raw?.let { runCatching { TextStyle.valueOf(it) }.getOrNull() } ?: TextStyle.NONE
    }

    fun setTextStyle(context: Context, style: TextStyle) {
        prefs(context).edit().putString(KEY_TEXT_STYLE, style.name).apply()
    }

    /**
     * Derives one preference key per GestureDirection from its constant name.
     */
    private fun gestureKey(direction: GestureDirection) = "gesture_" + direction.name

    /**
     * Tells apart three states. The none marker means the user cleared the gesture. A stored name
     * that is not a KeyAction also yields null. An absent entry gives the built-in default:
     * VOICE_INPUT for UP and nothing for other directions.
     */
    fun getGestureAction(context: Context, direction: GestureDirection): KeyAction? {
        val key = gestureKey(direction)
        val stored = prefs(context).getString(key, null)
        if (stored == GESTURE_NONE_MARKER) return null
        if (stored != null) return runCatching { KeyAction.valueOf(stored) }.getOrNull()
        return if (direction == GestureDirection.UP) KeyAction.VOICE_INPUT else null
    }

    /**
     * Null is saved as the marker rather than removing the entry, so a cleared UP gesture stays
     * cleared instead of reverting to VOICE_INPUT.
     */
    fun setGestureAction(context: Context, direction: GestureDirection, action: KeyAction?) {
        val stored = action?.name ?: GESTURE_NONE_MARKER
        prefs(context).edit().putString(gestureKey(direction), stored).apply()
    }

    fun getBackgroundColor(context: Context): BackgroundColorOption {
        val raw = prefs(context).getString(KEY_BACKGROUND_COLOR, null)
        return raw?.let { runCatching { BackgroundColorOption.valueOf(it) }.getOrNull() }
            ?: BackgroundColorOption.BLACK
    }

    fun setBackgroundColor(context: Context, option: BackgroundColorOption) {
        prefs(context).edit().putString(KEY_BACKGROUND_COLOR, option.name).apply()
    }

    fun getFontColor(context: Context): FontColorOption {
        val raw = prefs(context).getString(KEY_FONT_COLOR, null)
        return raw?.let { runCatching { FontColorOption.valueOf(it) }.getOrNull() }
            ?: FontColorOption.RED
    }

    fun setFontColor(context: Context, option: FontColorOption) {
        prefs(context).edit().putString(KEY_FONT_COLOR, option.name).apply()
    }

    fun getEmojiBackgroundColor(context: Context): EmojiBackgroundOption {
        val raw = prefs(context).getString(KEY_EMOJI_BACKGROUND_COLOR, null)
        return raw?.let { runCatching { EmojiBackgroundOption.valueOf(it) }.getOrNull() }
            ?: EmojiBackgroundOption.BLACK
    }

    fun setEmojiBackgroundColor(context: Context, option: EmojiBackgroundOption) {
        prefs(context).edit().putString(KEY_EMOJI_BACKGROUND_COLOR, option.name).apply()
    }

    fun isSettingsWindowColorEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SETTINGS_WINDOW_COLOR_ENABLED, false)

    fun setSettingsWindowColorEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_SETTINGS_WINDOW_COLOR_ENABLED, enabled).apply()
    }

    fun getSettingsWindowColor(context: Context): SettingsWindowColorOption {
        val raw = prefs(context).getString(KEY_SETTINGS_WINDOW_COLOR, null)
        return raw?.let { runCatching { SettingsWindowColorOption.valueOf(it) }.getOrNull() }
            ?: SettingsWindowColorOption.BLACK
    }

    fun setSettingsWindowColor(context: Context, option: SettingsWindowColorOption) {
        prefs(context).edit().putString(KEY_SETTINGS_WINDOW_COLOR, option.name).apply()
    }

    fun isPhoneticAnnouncementEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PHONETIC_ANNOUNCEMENT, false)

    fun setPhoneticAnnouncementEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PHONETIC_ANNOUNCEMENT, enabled).apply()
    }

    /**
     * Interval within 0..5000 ms, defaulting to 400; zero is allowed here, unlike several of the
     * timing settings below.
     */
    fun getPhoneticIntervalMs(context: Context): Long =
        prefs(context).getLong(KEY_PHONETIC_INTERVAL_MS, 400L).coerceIn(0L, 5000L)

    fun setPhoneticIntervalMs(context: Context, valueMs: Long) {
        prefs(context).edit()
            .putLong(KEY_PHONETIC_INTERVAL_MS, valueMs.coerceIn(0L, 5000L))
            .apply()
    }

    /**
     * Grace timeout within 0..10_000 ms, defaulting to 2_000; zero is allowed.
     */
    fun getLongPressGraceTimeoutMs(context: Context): Long =
        prefs(context).getLong(KEY_LONG_PRESS_GRACE_TIMEOUT_MS, 2000L).coerceIn(0L, 10000L)

    fun setLongPressGraceTimeoutMs(context: Context, valueMs: Long) {
        prefs(context).edit()
            .putLong(KEY_LONG_PRESS_GRACE_TIMEOUT_MS, valueMs.coerceIn(0L, 10000L))
            .apply()
    }

    fun isDoubleSpacePeriodEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DOUBLE_SPACE_PERIOD_ENABLED, false)

    fun setDoubleSpacePeriodEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DOUBLE_SPACE_PERIOD_ENABLED, enabled).apply()
    }

    /**
     * Window within 50..3000 ms, defaulting to 400, so the window is never zero.
     */
    fun getDoubleSpacePeriodTimeoutMs(context: Context): Long =
        prefs(context).getLong(KEY_DOUBLE_SPACE_PERIOD_TIMEOUT_MS, 400L).coerceIn(50L, 3000L)

    fun setDoubleSpacePeriodTimeoutMs(context: Context, valueMs: Long) {
        prefs(context).edit()
            .putLong(KEY_DOUBLE_SPACE_PERIOD_TIMEOUT_MS, valueMs.coerceIn(50L, 3000L))
            .apply()
    }

    fun isDoubleEnterSendEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_DOUBLE_ENTER_SEND_ENABLED, false)

    fun setDoubleEnterSendEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_DOUBLE_ENTER_SEND_ENABLED, enabled).apply()
    }

    /**
     * Window within 100..5000 ms, defaulting to 500.
     */
    fun getDoubleEnterSendTimeoutMs(context: Context): Long =
        prefs(context).getLong(KEY_DOUBLE_ENTER_SEND_TIMEOUT_MS, 500L).coerceIn(100L, 5000L)

    fun setDoubleEnterSendTimeoutMs(context: Context, valueMs: Long) {
        prefs(context).edit()
            .putLong(KEY_DOUBLE_ENTER_SEND_TIMEOUT_MS, valueMs.coerceIn(100L, 5000L))
            .apply()
    }

    fun isZeroPlusHintSuppressed(context: Context): Boolean =
        prefs(context).getBoolean(KEY_SUPPRESS_ZERO_PLUS_HINT, false)

    fun setZeroPlusHintSuppressed(context: Context, suppressed: Boolean) {
        prefs(context).edit().putBoolean(KEY_SUPPRESS_ZERO_PLUS_HINT, suppressed).apply()
    }

    fun isFastWordDeleteEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_FAST_WORD_DELETE_ENABLED, false)

    fun setFastWordDeleteEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_FAST_WORD_DELETE_ENABLED, enabled).apply()
    }

    /**
     * Number of repeats within 1..100, defaulting to 5, so the threshold can never be zero.
     */
    fun getFastWordDeleteThreshold(context: Context): Int =
        prefs(context).getInt(KEY_FAST_WORD_DELETE_THRESHOLD, 5).coerceIn(1, 100)

    fun setFastWordDeleteThreshold(context: Context, count: Int) {
        prefs(context).edit()
            .putInt(KEY_FAST_WORD_DELETE_THRESHOLD, count.coerceIn(1, 100))
            .apply()
    }

    /**
     * Interval within 50..2000 ms, defaulting to 300.
     */
    fun getFastWordDeleteIntervalMs(context: Context): Long =
        prefs(context).getLong(KEY_FAST_WORD_DELETE_INTERVAL_MS, 300L).coerceIn(50L, 2000L)

    fun setFastWordDeleteIntervalMs(context: Context, valueMs: Long) {
        prefs(context).edit()
            .putLong(KEY_FAST_WORD_DELETE_INTERVAL_MS, valueMs.coerceIn(50L, 2000L))
            .apply()
    }

    /**
     * Has no built-in default: an absent entry and an unrecognised name both mean no hold action.
     */
    fun getSpaceHoldAction(context: Context): KeyAction? {
        val raw = prefs(context).getString(KEY_SPACE_HOLD_ACTION, null)
        return raw?.let { runCatching { KeyAction.valueOf(it) }.getOrNull() }
    }

    /**
     * Removing the entry is enough to represent null here, unlike the gesture setter, because the
     * getter's default is already null.
     */
    fun setSpaceHoldAction(context: Context, action: KeyAction?) {
        val editor = prefs(context).edit()
        if (action == null) editor.remove(KEY_SPACE_HOLD_ACTION)
        else editor.putString(KEY_SPACE_HOLD_ACTION, action.name)
        editor.apply()
    }

    fun isClipboardHistoryEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_CLIPBOARD_HISTORY_ENABLED, false)

    fun setClipboardHistoryEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_CLIPBOARD_HISTORY_ENABLED, enabled).apply()
    }

    /**
     * Stored as a JSON array of strings, newest first. Unparseable content reads as an empty list,
     * and the next addition overwrites it.
     */
    fun getClipboardHistory(context: Context): List<String> {
        val json = prefs(context).getString(KEY_CLIPBOARD_HISTORY_ITEMS, null)
            ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).map { array.getString(it) }
        } catch (_: Exception) {
            emptyList()
        }
    }

    fun addClipboardHistoryEntry(context: Context, text: String) {
        // Blank text is never recorded.
        if (text.isBlank()) return
        val current = getClipboardHistory(context)
        // Skips the write when the text is already first, so copying the same text twice in a row
        // changes nothing.
        if (current.firstOrNull() == text) return
        // Moves any existing copy to the front instead of duplicating it, then trims to
        // CLIPBOARD_HISTORY_MAX. Example: [a, b, c, d, e] plus c gives [c, a, b, d, e]; [a, b, c,
        // d, e] plus f gives [f, a, b, c, d], dropping e.
        val updated = (listOf(text) + current.filter { it != text }).take(CLIPBOARD_HISTORY_MAX)
        val array = JSONArray()
        updated.forEach { array.put(it) }
        prefs(context).edit().putString(KEY_CLIPBOARD_HISTORY_ITEMS, array.toString()).apply()
    }

    /**
     * Removes every entry equal to the text and rewrites the list, even when nothing matched.
     */
    fun removeClipboardHistoryEntry(context: Context, text: String) {
        val updated = getClipboardHistory(context).filter { it != text }
        val array = JSONArray()
        updated.forEach { array.put(it) }
        prefs(context).edit().putString(KEY_CLIPBOARD_HISTORY_ITEMS, array.toString()).apply()
    }

    /**
     * One saved clipboard slot; empty strings in both fields mark an unused cell.
     */
    data class ClipboardCell(val content: String, val comment: String)

    /**
     * Always returns CLIPBOARD_CELLS_COUNT cells in slot order. The result starts filled with
     * empty cells, saved objects overwrite them by position, and array elements past the count are
     * ignored.
     */
    fun getClipboardCells(context: Context): List<ClipboardCell> {
        val result = MutableList(CLIPBOARD_CELLS_COUNT) { ClipboardCell("", "") }
        val json = prefs(context).getString(KEY_CLIPBOARD_CELLS, null) ?: return result
        /**
         * Parse errors are swallowed. Cells filled before a malformed element keep their values,
         * and the remaining cells stay empty.
         */
        try {
            val array = JSONArray(json)
            for (i in 0 until minOf(array.length(), CLIPBOARD_CELLS_COUNT)) {
                // optString supplies an empty string when a field is missing, so partial objects
                // still produce a cell.
                val obj = array.getJSONObject(i)
                result[i] = ClipboardCell(
                    obj.optString("content", ""),
                    obj.optString("comment", ""),
                )
            }
        } catch (_: Exception) {
        }
        return result
    }

    /**
     * Returns an empty cell for an out-of-range index instead of throwing.
     */
    fun getClipboardCell(context: Context, index: Int): ClipboardCell {
        val cells = getClipboardCells(context)
        return if (index in cells.indices) cells[index] else ClipboardCell("", "")
    }

    /**
     * Rewrites all cells, so the saved array always has the full count of elements. An
     * out-of-range index writes nothing.
     */
    fun setClipboardCell(context: Context, index: Int, content: String, comment: String) {
        val cells = getClipboardCells(context).toMutableList()
        if (index in cells.indices) {
            cells[index] = ClipboardCell(content, comment)
            saveClipboardCells(context, cells)
        }
    }

    /**
     * Clearing writes empty strings, the same form as a slot that was never used.
     */
    fun clearClipboardCell(context: Context, index: Int) {
        setClipboardCell(context, index, "", "")
    }

    private fun saveClipboardCells(context: Context, cells: List<ClipboardCell>) {
        val array = JSONArray()
        cells.forEach { cell ->
            array.put(JSONObject().apply {
                put("content", cell.content)
                put("comment", cell.comment)
            })
        }
        prefs(context).edit().putString(KEY_CLIPBOARD_CELLS, array.toString()).apply()
    }

    fun isAutoCheckUpdatesEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_AUTO_CHECK_UPDATES, true)

    fun setAutoCheckUpdatesEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_AUTO_CHECK_UPDATES, enabled).apply()
    }

    /**
     * Returns 0 when no check time has been recorded.
     */
    fun getLastUpdateCheckTime(context: Context): Long =
        prefs(context).getLong(KEY_LAST_UPDATE_CHECK_TIME, 0L)

    fun setLastUpdateCheckTime(context: Context, timeMs: Long) {
        prefs(context).edit().putLong(KEY_LAST_UPDATE_CHECK_TIME, timeMs).apply()
    }

    /**
     * Entries are comma-joined and empty pieces are dropped, so a list saved as empty reads back
     * empty rather than as the defaults.
     */
    fun getFavoriteEmoji(context: Context): List<String> {
        val raw = prefs(context).getString(KEY_FAVORITE_EMOJI, null)
            ?: return DEFAULT_FAVORITE_EMOJI
        return raw.split(",").filter { it.isNotEmpty() }
    }

    /**
     * Moves an existing emoji to the front instead of duplicating it, then keeps the first
     * MAX_FAVORITE_EMOJI. Example: with 30 favorites, adding a new one pushes out the last.
     */
    fun addFavoriteEmoji(context: Context, emoji: String) {
        val list = getFavoriteEmoji(context).toMutableList()
        // remove deletes only the first matching occurrence.
        list.remove(emoji)
        list.add(0, emoji)
        val trimmed = list.take(MAX_FAVORITE_EMOJI)
        prefs(context).edit().putString(KEY_FAVORITE_EMOJI, trimmed.joinToString(",")).apply()
    }

    /**
     * Rewrites the list even when the emoji was not present.
     */
    fun removeFavoriteEmoji(context: Context, emoji: String) {
        val list = getFavoriteEmoji(context).toMutableList()
        list.remove(emoji)
        prefs(context).edit().putString(KEY_FAVORITE_EMOJI, list.joinToString(",")).apply()
    }

    /**
     * One physical-key shortcut. keyCode and metaState describe the key press, and id is how
     * addOrUpdateHotkeyBinding and removeHotkeyBinding find the binding.
     */
    data class HotkeyBinding(
        val id: Long,
        val displayName: String,
        val keyCode: Int,
        val metaState: Int,
        val action: KeyAction,
    )

    /**
     * Elements whose action is missing or is not a KeyAction name are skipped, and a missing id,
     * keyCode or metaState reads as 0 through the opt getters. A malformed array, or an element
     * that is not an object, aborts the whole read and yields an empty list.
     */
    fun getHotkeyBindings(context: Context): List<HotkeyBinding> {
        val json = prefs(context).getString(KEY_HOTKEY_BINDINGS, null) ?: return emptyList()
        return try {
            val array = JSONArray(json)
            (0 until array.length()).mapNotNull { i ->
                val obj = array.getJSONObject(i)
                val action = runCatching { KeyAction.valueOf(obj.optString("action", "")) }.getOrNull()
                    ?: return@mapNotNull null
                HotkeyBinding(
                    id = obj.optLong("id"),
                    displayName = obj.optString("displayName", ""),
                    keyCode = obj.optInt("keyCode"),
                    metaState = obj.optInt("metaState"),
                    action = action,
                )
            }
        } catch (_: Exception) {
            emptyList()
        }
    }

    /**
     * Replaces the stored list entirely with the given bindings, saving each action by name so
     * getHotkeyBindings can parse it back.
     */
    fun saveHotkeyBindings(context: Context, bindings: List<HotkeyBinding>) {
        val array = JSONArray()
        bindings.forEach { b ->
            array.put(JSONObject().apply {
                put("id", b.id)
                put("displayName", b.displayName)
                put("keyCode", b.keyCode)
                put("metaState", b.metaState)
                put("action", b.action.name)
            })
        }
        prefs(context).edit().putString(KEY_HOTKEY_BINDINGS, array.toString()).apply()
    }

    /**
     * Matches on id only: the first binding with the same id is replaced in place, keeping its
     * position; otherwise the binding is appended to the end.
     */
    fun addOrUpdateHotkeyBinding(context: Context, binding: HotkeyBinding) {
        val list = getHotkeyBindings(context).toMutableList()
        val index = list.indexOfFirst { it.id == binding.id }
        if (index != -1) list[index] = binding else list.add(binding)
        saveHotkeyBindings(context, list)
    }

    /**
     * Drops every binding with that id and rewrites the list.
     */
    fun removeHotkeyBinding(context: Context, id: Long) {
        saveHotkeyBindings(context, getHotkeyBindings(context).filter { it.id != id })
    }

    fun isPhysicalKeyboardOverrideEnabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_PHYSICAL_KEYBOARD_OVERRIDE_ENABLED, false)

    fun setPhysicalKeyboardOverrideEnabled(context: Context, enabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_PHYSICAL_KEYBOARD_OVERRIDE_ENABLED, enabled).apply()
    }

    fun isLoggingDisabled(context: Context): Boolean =
        prefs(context).getBoolean(KEY_LOGGING_DISABLED, false)

    /**
     * The preference stores the disabled flag while ActionLog takes an enabled flag, hence the
     * negation; ActionLog is updated in the same call as the preference.
     */
    fun setLoggingDisabled(context: Context, disabled: Boolean) {
        prefs(context).edit().putBoolean(KEY_LOGGING_DISABLED, disabled).apply()
        ActionLog.setLoggingEnabled(!disabled)
    }

    /**
     * Every accessor goes through here and fetches the default SharedPreferences for the given
     * Context on each call; the object itself caches nothing.
     */
    private fun prefs(context: Context) = PreferenceManager.getDefaultSharedPreferences(context)

}
