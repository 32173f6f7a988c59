/*
 * Runs an Android input method whose view stacks a hidden emoji-search strip and the key grid
 * inside a frame, with an emoji picker overlaid on first use. Taps, gestures, hotkeys and menu
 * picks all funnel into executeAction, which edits the current input connection and mutates shared
 * state: page, language, shift state, the double-space and double-Enter timers, and the emoji
 * picker and search flags. Any change to page, shift, voice or style reaches the screen only after
 * refreshLayout rebuilds the layout. onStartInputView reloads settings and resets per-field state
 * on each field. Voice input records audio or starts system recognition, then sends text through
 * recognizeAudio and finishRecognition into commitRecognizedText.
 */
package com.zaldevel.keyboard.ime

import android.Manifest
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.text.InputType
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.Button
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

import androidx.core.content.ContextCompat

import com.zaldevel.keyboard.ActionLog
import com.zaldevel.keyboard.MainActivity
import com.zaldevel.keyboard.settings.ClipboardCellsSettingsActivity
import com.zaldevel.keyboard.settings.SettingsActivity
import com.zaldevel.keyboard.sound.KeyHaptics
import com.zaldevel.keyboard.sound.KeySoundCategory
import com.zaldevel.keyboard.sound.KeySoundPlayer
import com.zaldevel.keyboard.voice.AudioRecorder
import com.zaldevel.keyboard.voice.GeminiClient
import com.zaldevel.keyboard.voice.GigaAmModelManager
import com.zaldevel.keyboard.voice.GigaAmRecognizer
import com.zaldevel.keyboard.voice.GigaChatClient
import com.zaldevel.keyboard.voice.GoogleSpeechRecognizer
import com.zaldevel.keyboard.voice.GrokClient
import com.zaldevel.keyboard.voice.PolzaAiClient
import com.zaldevel.keyboard.voice.VoiceCellCommand
import com.zaldevel.keyboard.voice.VoiceFeedback
import com.zaldevel.keyboard.voice.WavUtils
import com.zaldevel.keyboard.voice.WhisperModelManager
import com.zaldevel.keyboard.voice.WhisperRecognizer

import java.io.File

/**
 * The override methods below are the callbacks through which the keyboard view and the emoji
 * picker report key taps, long presses, gestures, repeat ticks, emoji picks and back requests.
 */
class ZaldevelKeyboardService : InputMethodService(), KeyboardViewListener, EmojiPickerListener {

    /**
     * Set only in onCreateInputView; any method touching it earlier would throw, which is why
     * onDestroy checks isInitialized before using it.
     */
    private lateinit var keyboardView: KeyboardView
    /**
     * Frame whose first child is keyboardStack; the emoji picker is added later as a second child
     * so it draws on top, and applyKeyboardHeight sets this frame's pixel height.
     */
    private lateinit var rootContainer: FrameLayout
    private lateinit var keyboardStack: LinearLayout
    /**
     * Created on the first showEmojiPicker call and reused afterwards, so null means the picker
     * has never been opened in this view.
     */
    private var emojiPickerView: EmojiPickerView? = null
    /**
     * When true, applyKeyboardHeight doubles the height and BACK returns to the keys instead of
     * closing the keyboard.
     */
    private var showingEmojiPicker: Boolean = false

    /**
     * Non-null only while a back callback is registered on API 33 and above;
     * registerEmojiBackHandler uses it to avoid registering twice.
     */
    private var emojiBackCallback: OnBackInvokedCallback? = null

    // Режим поиска смайликов: раскладка остаётся видимой, над ней показывается панель поиска
    // с введённым запросом и найденными смайликами.
    private var emojiSearchActive: Boolean = false
    /**
     * Cleared when search starts but not in exitEmojiSearch, so an old query stays in memory until
     * the next search request wipes it.
     */
    private val emojiSearchQuery = StringBuilder()
    private lateinit var emojiSearchStrip: LinearLayout
    private lateinit var emojiSearchQueryText: TextView
    private lateinit var emojiSearchResultsRow: LinearLayout
    /**
     * Used both for the strip's own height in buildEmojiSearchStrip and as the extra height in
     * applyKeyboardHeight, so the two stay equal only while both read this value.
     */
    private val EMOJI_SEARCH_STRIP_HEIGHT_DP = 70

    // Вставка распознанного текста; после фразы, оканчивающейся знаком препинания, при включённом
    // автопробеле сразу добавляется пробел.
    private fun commitRecognizedText(text: String) {
        // Example: with auto-space on, "Привет." becomes "Привет. ", while "Привет" or empty text
        // is committed unchanged.
        val addSpace = autoSpaceAfterPunctuation && text.isNotEmpty() && text.last() in AUTO_SPACE_PUNCTUATION
        currentInputConnection?.commitText(if (addSpace) "$text " else text, 1)
        if (addSpace) {
            // Clearing the last-space time stops the next manual space from counting as the second
            // half of a double-space period.
            lastSpaceClickAtMs = 0
        }
        // The announcement is posted on the view's queue 180 ms later, after the commit, rather
        // than spoken inline.
        keyboardView.postDelayed({ keyboardView.announceForAccessibility(text) }, 180)
        VoiceFeedback.playInsertionSound(this)
        // The bridge learns of each successful insertion along with the inserted text.
        VoiceInputBridge.sendVoiceResult(this, true, text, null)
    }

    private fun trace(event: String) {
        ActionLog.add(event)
    }

    /**
     * Builds the view tree: a frame holding a vertical stack of the search strip and the keyboard
     * view; the picker joins the frame later.
     */
    override fun onCreateInputView(): View {
        trace("onCreateInputView")
        keyboardView = KeyboardView(this).apply {
            setListener(this@ZaldevelKeyboardService)
            // Zero height with weight 1 lets the keyboard view fill whatever the stack has left
            // once the search strip takes its fixed height.
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                0,
                1f
            )
        }
        // Панель поиска смайликов — скрытая полоса над раскладкой, видна только во время поиска.
        emojiSearchStrip = buildEmojiSearchStrip()

        keyboardStack = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            addView(emojiSearchStrip)
            addView(keyboardView)
        }
        rootContainer = FrameLayout(this).apply {
            addView(keyboardStack)
        }
        // Must run after rootContainer is assigned, because applyKeyboardHeight replaces that
        // frame's layout params; refreshLayout then fills the view with keys.
        applyKeyboardHeight()
        refreshLayout()
        return rootContainer
    }

    // Защита от залипшего удаления: если удаление идёт без пауз дольше заданного времени,
    // оно приостанавливается на несколько секунд.
    private var backspaceActivityStartedAtMs: Long = 0
    /**
     * Time of the last deletion that got past the valve; calls made during a cooldown do not
     * update it.
     */
    private var lastBackspaceDeletionAtMs: Long = 0
    /**
     * Until this time every backspace and word-delete tick is refused.
     */
    private var backspaceCooldownUntilMs: Long = 0
    private val BACKSPACE_GAP_RESET_MS = 3000L
    private val BACKSPACE_SUSTAINED_DURATION_MS = 20000L
    private val BACKSPACE_COOLDOWN_MS = 3000L

    /**
     * Returns true when a deletion must be skipped. Each allowed call stamps the time. A gap over
     * 3000 ms since the previous deletion starts a new activity window. Example: repeats every 100
     * ms from t=0 keep the window open, and at t=20100 the elapsed 20100 ms exceeds 20000, so the
     * valve trips until t=23100. The next call after that usually sees a gap over 3000 ms and
     * opens a fresh window.
     */
    private fun isBackspaceSafetyValveTripped(): Boolean {
        val now = System.currentTimeMillis()
        if (now < backspaceCooldownUntilMs) return true
        if (now - lastBackspaceDeletionAtMs > BACKSPACE_GAP_RESET_MS) {
            backspaceActivityStartedAtMs = now
        }
        lastBackspaceDeletionAtMs = now
        if (now - backspaceActivityStartedAtMs > BACKSPACE_SUSTAINED_DURATION_MS) {
            backspaceCooldownUntilMs = now + BACKSPACE_COOLDOWN_MS
            // Hold timers are stopped so the repeating key that tripped the valve does not keep
            // firing into the cooldown.
            keyboardView.stopAllHoldTimers()
            keyboardView.announceForAccessibility("Удаление приостановлено на несколько секунд — сработала защита от залипания")
            trace("BACKSPACE safety valve tripped — sustained deletion activity over " +
                "${BACKSPACE_SUSTAINED_DURATION_MS}ms without pause, pausing ${BACKSPACE_COOLDOWN_MS} ms")
            return true
        }
        return false
    }

    /**
     * Sets the key area height from the stored option, then sizes the whole frame in pixels.
     * Example: at 250 dp and density 2.0, the picker gives 500 dp = 1000 px, search gives 320 dp =
     * 640 px and the plain keyboard gives 500 px. The picker check wins if both flags are set.
     */
    private fun applyKeyboardHeight() {
        val heightDp = SettingsStore.getKeyboardHeightOption(this).dp
        keyboardView.setKeyboardHeightDp(heightDp)
        val density = resources.displayMetrics.density
        // Пикер смайликов занимает двойную высоту клавиатуры; при поиске смайликов к высоте
        // клавиатуры добавляется высота панели поиска.
        val extraPx = if (emojiSearchActive) EMOJI_SEARCH_STRIP_HEIGHT_DP else 0
        val totalDp = if (showingEmojiPicker) heightDp * 2 else heightDp + extraPx
        val px = (totalDp * density).toInt()
        rootContainer.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            px
        )
    }

    /**
     * Called for every field shown. It closes the emoji UI, resets Enter and capitalization state,
     * picks a page, sets the initial shift, cancels any voice session, then reloads all settings
     * before refreshing the layout last.
     */
    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        trace("onStartInputView restarting=$restarting showingEmojiPicker=$showingEmojiPicker")

        // Новое поле ввода — закрываем открытый пикер смайликов.
        if (showingEmojiPicker) {
            // The flag must drop before showKeyboardContent so later height and BACK handling
            // treat the keyboard as visible.
            showingEmojiPicker = false
            unregisterEmojiBackHandler()
            setBackDisposition(BACK_DISPOSITION_DEFAULT)
            showKeyboardContent()
        }

        // По той же причине закрываем режим поиска смайликов.
        if (emojiSearchActive) {
            exitEmojiSearch()
        }

        // Timers from the previous field must not pair with the first Enter or punctuation in a
        // new field.
        lastEnterPressAtMs = 0
        pendingCapitalizeAfterPunctuation = false

        // При переподключении к тому же полю (restarting = true) текущая страница сохраняется;
        // для нового поля страница выбирается по типу ввода.
        if (!restarting) {
            // Only the class bits are compared, so a decimal or signed number field still masks to
            // TYPE_CLASS_NUMBER and opens the numeric page.
            val typeClass = info?.inputType?.and(InputType.TYPE_MASK_CLASS)
            val isNumericField = typeClass == InputType.TYPE_CLASS_NUMBER ||
                    typeClass == InputType.TYPE_CLASS_PHONE
            page = if (isNumericField) Page.NUMERIC else Page.LETTERS
            trace("inputType=${info?.inputType} inputClass=$typeClass isNumericField=$isNumericField -> page=$page")
        } else {
            trace("restarting=true — страница не пересчитывается, остаётся $page")
        }
        val connection = currentInputConnection
        val before = connection?.getTextBeforeCursor(1, 0)
        val after = connection?.getTextAfterCursor(1, 0)
        // Counts as empty only when both reads returned real empty strings; a null from a missing
        // connection or an editor that cannot answer keeps shift off.
        val emptyField = before != null && before.isEmpty() && after != null && after.isEmpty()
        // An empty letters field starts with a one-shot capital; the flag below is cleared so
        // BACKSPACE treats this capital as manual rather than automatic.
        shiftState = if (emptyField && page == Page.LETTERS) ShiftState.ONE_SHOT else ShiftState.NONE
        oneShotFromAutoCapitalize = false
        // A restart of the same field comes without onFinishInputView, so recording is cancelled here too.
        if (voiceActive) {
            audioRecorder.cancel()
            googleSpeechRecognizer?.stop()
            googleSpeechRecognizer = null
        }
        // Cleared even when nothing was recording so the top bar built by refreshLayout never
        // shows a stale recording state.
        voiceActive = false

        // The keyboard view caches these values, so a settings change takes effect only when the
        // next field starts.
        keyboardView.setStickyFocusEnabled(SettingsStore.isStickyFocusEnabled(this))
        keyboardView.setStickyFocusHideDelayMs(SettingsStore.getStickyFocusTimeoutMs(this))
        keyboardView.setBackspaceRepeatIntervalMs(SettingsStore.getBackspaceRepeatIntervalMs(this))
        keyboardView.setFastWordDeleteEnabled(SettingsStore.isFastWordDeleteEnabled(this))
        keyboardView.setFastWordDeleteThreshold(SettingsStore.getFastWordDeleteThreshold(this))
        keyboardView.setFastWordDeleteIntervalMs(SettingsStore.getFastWordDeleteIntervalMs(this))
        enabledActions = SettingsStore.getEnabledActions(this)
        topBarOrder = SettingsStore.getOrder(this, CustomizableGroup.TOP_BAR)
        bottomRowOrder = SettingsStore.getOrder(this, CustomizableGroup.BOTTOM_ROW)
        textStyle = SettingsStore.getTextStyle(this)
        // Builds a map from every gesture direction to its configured action, where null means
        // none, and passes the whole map to the view.
        gestureActions = GestureDirection.values().associateWith { SettingsStore.getGestureAction(this, it) }
        keyboardView.setGestureActions(gestureActions)
        keyboardView.setBackgroundColorOption(SettingsStore.getBackgroundColor(this))
        keyboardView.setFontColorOption(SettingsStore.getFontColor(this))
        alwaysShowDigitsRow = SettingsStore.isAlwaysShowDigitsRow(this)
        selectedLanguages = SettingsStore.getSelectedInputLanguages(this)
        numericKeypadInLanguageCycle = SettingsStore.isNumericKeypadInLanguageCycle(this)
        keyboardView.setPhoneticAnnouncementEnabled(SettingsStore.isPhoneticAnnouncementEnabled(this))
        keyboardView.setPhoneticIntervalMs(SettingsStore.getPhoneticIntervalMs(this))
        keyboardView.setLongPressHoldMs(SettingsStore.getLongPressGraceTimeoutMs(this))
        // A saved language that is no longer selected falls back to the first selected one, or to
        // Russian when the list is empty.
        if (language !in selectedLanguages) {
            language = selectedLanguages.firstOrNull() ?: KeyboardLanguage.RUSSIAN
        }
        autoSwitchToLetters = SettingsStore.isAutoSwitchToLettersEnabled(this)
        autoSpaceAfterPunctuation = SettingsStore.isAutoSpaceAfterPunctuationEnabled(this)
        applyKeyboardHeight()
        // Предзагрузка всех настроенных звуков клавиш и записи, чтобы не было задержки при первом нажатии.
        for (category in KeySoundCategory.values()) {
            KeySoundPlayer.preload(this, SettingsStore.getKeySound(this, category))
        }
        KeySoundPlayer.preload(this, SettingsStore.getRecordingStartSound(this))
        KeySoundPlayer.preload(this, SettingsStore.getRecordingStopSound(this))
        // Runs last so the rebuilt layout reflects every value loaded above.
        refreshLayout()
    }

    /**
     * Builds the letters layout from language, shift state, enabled actions, bottom row order,
     * digits row and the comma-to-@ option; the last argument is true when a space-hold action is
     * set.
     */
    private fun currentLetters(): KeyboardLayout {
        // В английской раскладке запятая по настройке может заменяться на @.
        val englishCommaAt = language == KeyboardLanguage.ENGLISH && SettingsStore.isCommaReplacedWithAt(this)
        return KeyboardLayouts.lettersFor(language, shiftState, enabledActions, bottomRowOrder, alwaysShowDigitsRow, englishCommaAt, SettingsStore.getSpaceHoldAction(this) != null)
    }

    /**
     * The only place that hands a layout to the keyboard view, so every change of page, shift,
     * language, voice state or style needs a call here to show up. The top bar is rebuilt each
     * time from the voice flag, style and auto-letters state.
     */
    private fun refreshLayout() {
        val spaceHold = SettingsStore.getSpaceHoldAction(this) != null
        val layout = when (page) {
            Page.LETTERS -> currentLetters()
            Page.SYMBOLS -> KeyboardLayouts.symbols(spaceHold)
            Page.MORE_SYMBOLS -> KeyboardLayouts.moreSymbols(spaceHold)
            Page.NUMERIC -> KeyboardLayouts.numericKeypad(SettingsStore.isZeroPlusHintSuppressed(this))
        }
        keyboardView.setLayout(
            layout,
            KeyboardLayouts.topBar(voiceActive, textStyle, autoSwitchToLetters, SettingsStore.isSettingsIconHidden(this), enabledActions, topBarOrder)
        )
    }

    /**
     * Defaults used until onStartInputView loads the stored values.
     */
    private var enabledActions: Set<KeyAction> = KeyCustomization.defaultEnabled()
    private var topBarOrder: List<KeyAction> = KeyCustomization.defaultOrderFor(CustomizableGroup.TOP_BAR)
    private var bottomRowOrder: List<KeyAction> = KeyCustomization.defaultOrderFor(CustomizableGroup.BOTTOM_ROW)
    private var textStyle: TextStyle = TextStyle.NONE
    private var alwaysShowDigitsRow: Boolean = false
    private var autoSwitchToLetters: Boolean = false
    private var gestureActions: Map<GestureDirection, KeyAction?> = emptyMap()

    private var selectedLanguages: List<KeyboardLanguage> = listOf(KeyboardLanguage.RUSSIAN, KeyboardLanguage.ENGLISH)
    private var numericKeypadInLanguageCycle: Boolean = false

    /**
     * Not reset per field, so the last chosen language carries into the next field unless it was
     * deselected.
     */
    private var language: KeyboardLanguage = KeyboardLanguage.RUSSIAN
    private var page: Page = Page.LETTERS
    private var shiftState: ShiftState = ShiftState.NONE

    // Время последнего выхода из смайликов по BACK — чтобы поглотить повторное событие BACK.
    private var lastEmojiBackHandledAtMs: Long = 0

    /**
     * Shares the backspace valve, so word deletion and character deletion count toward the same
     * 20-second window.
     */
    override fun onFastWordDeleteTick() {
        if (isBackspaceSafetyValveTripped()) return
        deleteWordBackward()
    }

    /**
     * Deletes back to the start of the previous word within 64 characters. Trailing whitespace is
     * skipped first, then the word itself. Example: before the cursor "hello world  " (13 chars),
     * idx stops at 11 after the spaces and at 6 after "world", so 7 characters go. A word longer
     * than 64 characters loses only its last 64 per call. With no text before the cursor, one
     * character is deleted.
     */
    private fun deleteWordBackward() {
        val ic = currentInputConnection ?: return
        val before = ic.getTextBeforeCursor(64, 0)?.toString()
        if (before.isNullOrEmpty()) {
            ic.deleteSurroundingText(1, 0)
            return
        }

        var idx = before.length
        while (idx > 0 && before[idx - 1].isWhitespace()) {
            idx--
        }
        while (idx > 0 && !before[idx - 1].isWhitespace()) {
            idx--
        }
        val deleteCount = before.length - idx
        ic.deleteSurroundingText(if (deleteCount > 0) deleteCount else 1, 0)
    }

    /**
     * Commits the chosen variant, speaks it with a capital prefix when uppercase, and consumes a
     * one-shot shift the same way a typed letter does.
     */
    private fun commitLongPressVariant(variant: Char) {
        currentInputConnection?.commitText(variant.toString(), 1)
        val spoken = KeyboardLayouts.spokenNameForReplacement(variant)
        keyboardView.announceForAccessibility(if (variant.isUpperCase()) "заглавная $spoken" else spoken)
        if (shiftState == ShiftState.ONE_SHOT) {
            shiftState = ShiftState.NONE
            refreshLayout()
        }
    }

    /**
     * Each label shows the character and its spoken name when these differ, otherwise the name
     * alone; the tapped index maps back into variants.
     */
    private fun showLongPressVariantsMenu(variants: List<Char>) {
        val labels = variants.map { variant ->
            val spoken = KeyboardLayouts.spokenNameForReplacement(variant)
            if (spoken != variant.toString()) "$variant — $spoken" else spoken
        }.toTypedArray()
        val dialog = AlertDialog.Builder(this)
            .setItems(labels) { _, which ->
                commitLongPressVariant(variants[which])
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(dialog)
    }

    /**
     * Runs the tap at once. For keys that also have a long press, it records the key, the time and
     * the shift state from before the tap, so onKeyLongPressed can undo the tap if the hold fires
     * soon after.
     */
    override fun onKeyActivated(key: KeyDef) {
        val stateBefore = shiftState
        executeAction(key.action, key.output)
        if (key.hasLongPress) {
            pendingClickKey = key
            pendingClickAtMs = System.currentTimeMillis()
            pendingClickPreviousShiftState = stateBefore
        } else {
            pendingClickKey = null
        }
    }

    /**
     * Gestures carry no character, so a gesture bound to CHARACTER commits nothing.
     */
    override fun onGestureActivated(action: KeyAction) {
        executeAction(action, null)
    }

    // Знаки, после которых при автопробеле сразу вставляется пробел.
    private val AUTO_SPACE_PUNCTUATION = setOf('.', ',', '!', '?', ':', ';')

    /**
     * Read when text is committed both from keys and from speech recognition.
     */
    private var autoSpaceAfterPunctuation: Boolean = true

    // Без автопробела заглавная после точки откладывается до следующего пробела.
    private var pendingCapitalizeAfterPunctuation: Boolean = false

    // Время последнего ENTER — для двойного Enter для отправки сообщения в мессенджерах.
    private var lastEnterPressAtMs: Long = 0L

    // Enter без действия редактора отправляется как обычная клавиша, иначе выполняется действие поля.
    private fun sendEnter(ic: InputConnection?) {
        // Example: a field with IME_ACTION_SEARCH runs the search action, while a field with no
        // action or with IME_FLAG_NO_ENTER_ACTION gets a raw Enter key down and up pair.
        val ei = currentInputEditorInfo
        val actionId = ei?.imeOptions?.and(EditorInfo.IME_MASK_ACTION) ?: 0
        val isGenericEnter = actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_NONE ||
                (ei?.imeOptions?.and(EditorInfo.IME_FLAG_NO_ENTER_ACTION) ?: 0) != 0
        if (isGenericEnter) {
            ic?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
            ic?.sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        } else {
            ic?.performEditorAction(actionId)
        }
    }

    /**
     * Takes the text after the last space or newline within 64 characters. Example: "write to a@b"
     * gives "a@b", so this returns true. With no separator, lastIndexOfAny gives -1 and the whole
     * window is checked. Tabs do not split words here.
     */
    private fun currentWordContainsAt(ic: InputConnection?): Boolean {
        val before = ic?.getTextBeforeCursor(64, 0)?.toString() ?: return false
        val lastWord = before.substring(before.lastIndexOfAny(charArrayOf(' ', '\n')) + 1)
        return lastWord.contains('@')
    }

    /**
     * Undoes a short tap of the same key if it came within the grace time, then applies the hold
     * behaviour. The cases are checked in order: shift lock, the space-hold action, '+' on '0', a
     * variants list, then a single replacement.
     */
    override fun onKeyLongPressed(key: KeyDef) {
        pendingCapitalizeAfterPunctuation = false
        val clickKey = pendingClickKey
        // The same action and output identify the same key, since KeyDef objects are not compared
        // directly.
        if (clickKey != null && clickKey.action == key.action && clickKey.output == key.output) {
            val elapsed = System.currentTimeMillis() - pendingClickAtMs
            // Example: with a 500 ms grace, a tap at t and a hold reported at t+400 undoes the
            // tap; at t+600 the tap stays.
            if (elapsed <= SettingsStore.getLongPressGraceTimeoutMs(this)) {
                when (clickKey.action) {
                    // During emoji search a character went into the query, not the field.
                    KeyAction.CHARACTER, KeyAction.SPACE -> if (emojiSearchActive && clickKey.action == KeyAction.CHARACTER) {
                        // In search mode the tap appended to the query, so the undo trims the
                        // query instead; maxOf keeps the length from going below zero.
                        emojiSearchQuery.setLength(maxOf(0, emojiSearchQuery.length - 1))
                        updateEmojiSearchResults()
                    } else {
                        // Removes one character before the cursor to take back what the tap
                        // committed.
                        currentInputConnection?.deleteSurroundingText(1, 0)
                    }
                    KeyAction.SHIFT -> {
                        shiftState = pendingClickPreviousShiftState
                    }
                    else -> { }
                }
            }
        }
        // Cleared so a later long press cannot undo the same tap twice.
        pendingClickKey = null
        // Holding shift always ends in LOCKED, whatever state the undo restored just above.
        if (key.action == KeyAction.SHIFT) {
            shiftState = ShiftState.LOCKED
            refreshLayout()
            keyboardView.announceForAccessibility("заглавные буквы зафиксированы")
            return
        }
        if (key.action == KeyAction.SPACE) {
            // With no hold action configured, holding space does nothing beyond undoing the tap.
            SettingsStore.getSpaceHoldAction(this)?.let { executeAction(it, null) }
            return
        }
        // Checked before the variant and replacement tables, so '0' never reaches them.
        if (key.action == KeyAction.CHARACTER && key.output == '0') {
            currentInputConnection?.commitText("+", 1)
            keyboardView.announceForAccessibility("плюс")
            return
        }
        if (key.action == KeyAction.CHARACTER) {
            // Lookup uses the lowercase key and the result is uppercased back for a capital key.
            // Example: 'E' looks up the list for 'e' and every variant becomes uppercase. One
            // option is committed directly and several open a menu. The return means a key with
            // variants never uses the replacement table.
            val source = key.output?.let { KeyboardLayouts.longPressVariantsFor(language, it.lowercaseChar()) }
            if (source != null) {
                val base = key.output!!
                val options = KeyboardLayouts.longPressVariantsFor(language, base.lowercaseChar())!!
                    .map { if (base.isUpperCase()) it.uppercaseChar() else it }
                if (options.size == 1) {
                    commitLongPressVariant(options[0])
                } else {
                    showLongPressVariantsMenu(options)
                }
                return
            }
        }
        if (key.action == KeyAction.CHARACTER) {
            val ch = key.output
            // Used only when no variants list exists; a capital key gets the uppercased
            // replacement and a spoken "заглавная" prefix.
            val replacement = ch?.let { KeyboardLayouts.longPressReplacementFor(language, it.lowercaseChar()) }
            if (replacement != null) {
                val base = key.output!!
                val resolvedReplacement = KeyboardLayouts.longPressReplacementFor(language, base.lowercaseChar())!!
                val inserted = if (base.isUpperCase()) resolvedReplacement.uppercaseChar().toString() else resolvedReplacement.toString()
                currentInputConnection?.commitText(inserted, 1)
                keyboardView.announceForAccessibility(
                    if (base.isUpperCase()) "заглавная " + KeyboardLayouts.spokenNameForReplacement(resolvedReplacement)
                    else KeyboardLayouts.spokenNameForReplacement(resolvedReplacement)
                )
                if (shiftState == ShiftState.ONE_SHOT) {
                    shiftState = ShiftState.NONE
                    refreshLayout()
                }
            }
        }
    }

    // Последнее короткое нажатие клавиши с долгим нажатием — чтобы откатить его,
    // если следом сработало удержание той же клавиши.
    private var pendingClickKey: KeyDef? = null
    private var pendingClickAtMs: Long = 0
    private var pendingClickPreviousShiftState: ShiftState = ShiftState.NONE

    /**
     * Time of the last plain space, used by double-space detection; 0 means no space is waiting to
     * be paired.
     */
    private var lastSpaceClickAtMs: Long = 0

    // Флаг, что текущее состояние ONE_SHOT включено автоматически (после точки или двойного пробела),
    // — тогда BACKSPACE по пробелу отменяет это авто-включение. Ручное нажатие SHIFT сбрасывает флаг.
    private var oneShotFromAutoCapitalize: Boolean = false

    /**
     * The shared dispatcher for key taps, gestures, hotkeys and clipboard menu items. Sound and
     * vibration play before anything else for every call, menu picks included. Actions that change
     * page, shift or style end with refreshLayout.
     */
    private fun executeAction(action: KeyAction, character: Char?) {
        KeySoundPlayer.play(this, SettingsStore.getKeySound(this, keySoundCategoryFor(action)), SettingsStore.getSoundVolumePercent(this) / 100f)
        if (SettingsStore.isHapticFeedbackEnabled(this)) {
            KeyHaptics.vibrate(this, SettingsStore.getHapticStrength(this))
        }

        // Отложенная заглавная после точки сохраняется только до следующего пробела.
        if (action != KeyAction.SPACE) {
            pendingCapitalizeAfterPunctuation = false
            lastSpaceClickAtMs = 0
        }

        val ic = currentInputConnection
        when (action) {
            KeyAction.CHARACTER -> {
                character?.let { ch ->
                    if (emojiSearchActive) {
                        emojiSearchQuery.append(ch)
                        updateEmojiSearchResults()
                        return
                    }
                    ic?.commitText(ch.toString(), 1)
                    // Точка внутри слова с @ (адрес почты) не считается концом фразы.
                    val midInternetHandle = ch == '.' && currentWordContainsAt(ic)
                    // Example: typing ',' with auto-space commits ", "; typing '.' inside "a@b"
                    // adds no space and arms no capital.
                    if (autoSpaceAfterPunctuation && ch in AUTO_SPACE_PUNCTUATION && !midInternetHandle) {
                        ic?.commitText(" ", 1)
                        lastSpaceClickAtMs = 0
                    }
                    // A letter uses up a one-shot capital; other characters leave it set.
                    if (ch.isLetter() && shiftState == ShiftState.ONE_SHOT) {
                        shiftState = ShiftState.NONE
                        oneShotFromAutoCapitalize = false
                        refreshLayout()
                    } else if ((ch == '.' || ch == '!' || ch == '?') && shiftState == ShiftState.NONE && !midInternetHandle) {
                        if (autoSpaceAfterPunctuation) {
                            // Пробел уже вставлен — следующая фраза сразу начинается с заглавной.
                            shiftState = ShiftState.ONE_SHOT
                            oneShotFromAutoCapitalize = true
                            refreshLayout()
                        } else {
                            // Заглавная включится при следующем пробеле.
                            pendingCapitalizeAfterPunctuation = true
                        }
                    }
                    // After a character from either symbols page, the option returns the keyboard
                    // to letters.
                    if ((page == Page.SYMBOLS || page == Page.MORE_SYMBOLS) && autoSwitchToLetters) {
                        page = Page.LETTERS
                        refreshLayout()
                    }
                }
            }
            KeyAction.SPACE -> {
                // Example with a 400 ms timeout: a space at t commits " " and stores t. A second
                // space at t+300 deletes that space and commits ". ", giving a net ". ", and
                // clears the stored time so a third space is plain. A second space at t+500 is
                // just another space.
                val pendingCapitalizeKept = pendingCapitalizeAfterPunctuation
                pendingCapitalizeAfterPunctuation = false
                val now = System.currentTimeMillis()
                // Два быстрых пробела заменяются на ". ".
                if (SettingsStore.isDoubleSpacePeriodEnabled(this) && lastSpaceClickAtMs != 0L &&
                    now - lastSpaceClickAtMs <= SettingsStore.getDoubleSpacePeriodTimeoutMs(this)
                ) {
                    ic?.deleteSurroundingText(1, 0)
                    ic?.commitText(". ", 1)
                    lastSpaceClickAtMs = 0
                    if (shiftState == ShiftState.NONE) {
                        shiftState = ShiftState.ONE_SHOT
                        oneShotFromAutoCapitalize = true
                        refreshLayout()
                    }
                    return
                }
                ic?.commitText(" ", 1)
                lastSpaceClickAtMs = now
                // Turns on the capital that '.', '!' or '?' postponed when auto-space was off;
                // example "end." then space gives a one-shot capital.
                if (pendingCapitalizeKept && shiftState == ShiftState.NONE) {
                    shiftState = ShiftState.ONE_SHOT
                    oneShotFromAutoCapitalize = true
                    refreshLayout()
                }
            }
            KeyAction.SHIFT -> {
                // A tap cycles only between NONE and ONE_SHOT; LOCKED is reached by a long press,
                // and a tap from LOCKED returns to NONE.
                shiftState = when (shiftState) {
                    ShiftState.NONE -> ShiftState.ONE_SHOT
                    ShiftState.ONE_SHOT -> ShiftState.NONE
                    ShiftState.LOCKED -> ShiftState.NONE
                }
                oneShotFromAutoCapitalize = false
                refreshLayout()
                val msg = when (shiftState) {
                    ShiftState.NONE -> "заглавные буквы выключены"
                    ShiftState.ONE_SHOT -> "заглавные буквы, одна буква"
                    ShiftState.LOCKED -> "заглавные буквы зафиксированы"
                }
                keyboardView.announceForAccessibility(msg)
            }
            KeyAction.ENTER -> {
                // In search mode Enter only closes the search and types nothing.
                if (emojiSearchActive) {
                    exitEmojiSearch()
                    keyboardView.announceForAccessibility("Поиск смайликов закрыт")
                } else if (SettingsStore.isDoubleEnterSendEnabled(this)) {
                    val now = System.currentTimeMillis()
                    val window = SettingsStore.getDoubleEnterSendTimeoutMs(this)
                    if (lastEnterPressAtMs != 0L && now - lastEnterPressAtMs <= window) {
                        lastEnterPressAtMs = 0
                        sendEnter(ic)
                    } else {
                        lastEnterPressAtMs = now
                        ic?.commitText("\n", 1)
                    }
                } else {
                    sendEnter(ic)
                }
            }
            KeyAction.BACKSPACE -> {
                if (emojiSearchActive) {
                    // Deletes from the search query instead of the field, and refreshes the
                    // results even when the query was already empty.
                    if (emojiSearchQuery.isNotEmpty()) {
                        emojiSearchQuery.deleteCharAt(emojiSearchQuery.length - 1)
                    }
                    updateEmojiSearchResults()
                } else {
                    // When the valve is tripped this press does nothing at all.
                    if (!isBackspaceSafetyValveTripped()) {
                        val selectedText = ic?.getSelectedText(0)
                        if (selectedText != null && selectedText.isNotEmpty()) {
                            // Committing an empty string replaces the selection, so a selection is
                            // removed whole rather than one character.
                            ic?.commitText("", 1)
                        } else {
                            // Если стёрт пробел после автоматически включённой заглавной, заглавная
                            // снова откладывается до следующего пробела.
                            val charBefore = ic?.getTextBeforeCursor(1, 0)?.toString()?.lastOrNull()
                            ic?.deleteSurroundingText(1, 0)
                            if (charBefore == ' ' && shiftState == ShiftState.ONE_SHOT && oneShotFromAutoCapitalize) {
                                shiftState = ShiftState.NONE
                                oneShotFromAutoCapitalize = false
                                pendingCapitalizeAfterPunctuation = true
                                refreshLayout()
                            }
                        }
                    }
                }
            }
            KeyAction.COMMA_OR_AT -> {
                // The same condition currentLetters uses, so the key commits whatever its label
                // shows.
                val englishCommaAt = language == KeyboardLanguage.ENGLISH && SettingsStore.isCommaReplacedWithAt(this)
                ic?.commitText(if (englishCommaAt) "@" else ",", 1)
            }
            KeyAction.LANGUAGE_SWITCH -> {
                // Cycles through the selected languages, plus the numeric keypad as one extra slot
                // when enabled. Example: [RU, EN] with the keypad goes RU, EN, keypad, then RU.
                // Without the keypad slot, pressing from a numeric page opened by a number field
                // gives index 2 and (2+1)%2=1, which selects EN. A language missing from the list
                // counts as index 0.
                val languages = selectedLanguages.ifEmpty { listOf(KeyboardLanguage.RUSSIAN) }
                val languageEntries = languages.size + if (numericKeypadInLanguageCycle) 1 else 0
                val currentIndex = if (page == Page.NUMERIC) {
                    languages.size
                } else {
                    languages.indexOf(language).takeIf { it != -1 } ?: 0
                }
                val nextIndex = (currentIndex + 1) % languageEntries
                if (nextIndex == languages.size) {
                    page = Page.NUMERIC
                    keyboardView.announceForAccessibility("Цифровая клавиатура")
                } else {
                    page = Page.LETTERS
                    language = languages[nextIndex]
                    keyboardView.announceForAccessibility(language.label)
                }
                refreshLayout()
            }
            KeyAction.SYMBOLS -> {
                page = Page.SYMBOLS
                refreshLayout()
            }
            KeyAction.LETTERS -> {
                page = Page.LETTERS
                refreshLayout()
            }
            KeyAction.MORE_SYMBOLS -> {
                page = Page.MORE_SYMBOLS
                refreshLayout()
            }
            KeyAction.SETTINGS -> openSettings()
            KeyAction.EMOJI -> showEmojiPicker()
            KeyAction.VOICE_INPUT -> toggleVoiceInput()
            KeyAction.COPY -> {
                val selected = ic?.getSelectedText(0)
                if (selected != null && selected.isNotEmpty()) {
                    // Copies the selection only; with nothing selected, the clipboard is left
                    // unchanged.
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("zaldevel", selected))
                }
            }
            KeyAction.PASTE -> {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = cm.primaryClip
                if (clip != null && clip.itemCount > 0) {
                    // Only the first clip item is pasted, converted to text.
                    val text = clip.getItemAt(0).coerceToText(this)
                    ic?.commitText(text, 1)
                }
            }
            KeyAction.SHOW_CLIPBOARD -> {
                showClipboardDialog()
            }
            KeyAction.CLIPBOARD_MENU -> {
                showClipboardActionsMenu()
            }
            KeyAction.CLEAR_CLIPBOARD -> {
                val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                // The clipboard is overwritten with an empty text clip; the history listener
                // ignores blank text, so nothing is added to history.
                cm.setPrimaryClip(ClipData.newPlainText("", ""))
                keyboardView.announceForAccessibility("Буфер обмена очищен")
            }
            KeyAction.CLEAR_EDITOR -> {
                // Select all followed by an empty commit replaces the whole field content.
                ic?.performContextMenuAction(android.R.id.selectAll)
                ic?.commitText("", 1)
                keyboardView.announceForAccessibility("Поле редактора очищено")
            }
            KeyAction.SELECT_ALL_COPY -> {
                // The text stays selected after copying.
                ic?.performContextMenuAction(android.R.id.selectAll)
                val selected = ic?.getSelectedText(0)
                if (selected != null && selected.isNotEmpty()) {
                    val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    cm.setPrimaryClip(ClipData.newPlainText("text", selected))
                    keyboardView.announceForAccessibility("Весь текст выделен и скопирован")
                }
            }
            KeyAction.STYLE_TOGGLE -> {
                textStyle = textStyle.next()
                // Saved as well, because finishRecognition reads the style from storage, not from
                // this field.
                SettingsStore.setTextStyle(this, textStyle)
                refreshLayout()
                keyboardView.announceForAccessibility("Стилизация: ${textStyle.label}")
            }
            KeyAction.AUTO_LETTERS_TOGGLE -> {
                autoSwitchToLetters = !autoSwitchToLetters
                SettingsStore.setAutoSwitchToLettersEnabled(this, autoSwitchToLetters)
                refreshLayout()
                val msg = if (autoSwitchToLetters) "Автопереход на буквы включён" else "Автопереход на буквы выключен"
                keyboardView.announceForAccessibility(msg)
            }
        }
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because a service, not an activity, starts it.
     */
    private fun openSettings() {
        val intent = Intent(this, SettingsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    }

    // При включённой истории буфера обмена показываем список последних записей с мгновенной вставкой;
    // иначе — только текущее содержимое буфера и кнопку «Вставить».
    private fun showClipboardDialog() {
        // With history off, the list is empty and the single-clip dialog is shown instead.
        val history = if (SettingsStore.isClipboardHistoryEnabled(this)) SettingsStore.getClipboardHistory(this) else emptyList()
        if (history.isNotEmpty()) {
            // Declared before it is built because the buttons' listeners refer to it; they run
            // only after the dialog is shown.
            lateinit var dialog: AlertDialog
            val layout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(24, 8, 24, 8)
            }
            for (item in history) {
                val button = Button(this).apply {
                    text = item
                    setOnClickListener {
                        currentInputConnection?.commitText(item, 1)
                        dialog.dismiss()
                    }
                    setOnLongClickListener {
                        showClipboardHistoryItemMenu(item, dialog)
                        true
                    }
                }
                layout.addView(button)
            }
            val scroll = ScrollView(this).apply { addView(layout) }
            dialog = AlertDialog.Builder(this)
                .setTitle("Буфер обмена — последние ${history.size}")
                .setView(scroll)
                .setNegativeButton("Закрыть", null)
                .create()
            showAsAttachedDialog(dialog)
            return
        }

        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        // A missing or empty clip becomes an empty string, which shows the empty message and no
        // paste button.
        val text = if (clip != null && clip.itemCount > 0) {
            clip.getItemAt(0).coerceToText(this).toString()
        } else ""

        val dialog = AlertDialog.Builder(this)
            .setTitle("Буфер обмена")
            .setMessage(if (text.isBlank()) "Буфер обмена пуст" else text)
            .setNegativeButton("Закрыть", null)
        if (text.isNotBlank()) {
            dialog.setPositiveButton("Вставить") { _, _ ->
                currentInputConnection?.commitText(text, 1)
            }
        }
        showAsAttachedDialog(dialog.create())
    }

    // Прицепить диалог к окну метода ввода перед показом и при необходимости перекрасить его.
    private fun showAsAttachedDialog(dialog: AlertDialog) {
        // A dialog from an input method service has no activity window, so it takes the input
        // window's token and the attached-dialog type; without a token it is shown unchanged.
        val token = window?.window?.decorView?.windowToken
        if (token != null) {
            val params = dialog.window?.attributes
            if (params != null) {
                params.token = token
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                dialog.window?.attributes = params
            }
        }
        // Recolouring waits for the show listener because the dialog's view tree exists only once
        // it is shown.
        if (SettingsStore.isSettingsWindowColorEnabled(this)) {
            val dialogBg = SettingsStore.getSettingsWindowColor(this).colorInt
            val textColor = SettingsStore.getFontColor(this).colorInt
            dialog.window?.setBackgroundDrawable(ColorDrawable(dialogBg))
            dialog.setOnShowListener {
                dialog.window?.decorView?.let { root -> paintTextViews(textColor, dialogBg, root) }
            }
        }
        dialog.show()
    }

    // Рекурсивный проход: выставить переданный цвет текста всем TextView и цвет фона всем
    // Button в дереве.
    private fun paintTextViews(textColor: Int, buttonBgColor: Int, view: View) {
        // Button extends TextView, so buttons receive both the text colour and the background
        // colour.
        if (view is TextView) view.setTextColor(textColor)
        if (view is Button) view.setBackgroundColor(buttonBgColor)
        if (view is ViewGroup) for (i in 0 until view.childCount) paintTextViews(textColor, buttonBgColor, view.getChildAt(i))
    }

    private fun showClipboardHistoryItemMenu(item: String, dialog: AlertDialog?) {
        // Item 0 deletes; items 1 to N save to cells. Example: picking the item "Сохранить в
        // ячейку 3" gives which=3, stored at index 2, and the toast says cell 3. The cell's
        // existing comment is kept and the history list dialog is closed afterwards.
        val options = arrayOf("Удалить") + (1..SettingsStore.CLIPBOARD_CELLS_COUNT).map { "Сохранить в ячейку $it" }.toTypedArray()
        val menu = AlertDialog.Builder(this)
            .setTitle("Действие с записью")
            .setItems(options) { _, which ->
                if (which == 0) {
                    SettingsStore.removeClipboardHistoryEntry(this, item)
                    Toast.makeText(this, "Запись удалена", Toast.LENGTH_SHORT).show()
                } else {
                    val cellIndex = which - 1
                    val existing = SettingsStore.getClipboardCell(this, cellIndex)
                    SettingsStore.setClipboardCell(this, cellIndex, item, existing.comment)
                    Toast.makeText(this, "Сохранено в ячейку $which", Toast.LENGTH_SHORT).show()
                }
                dialog?.dismiss()
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(menu)
    }

    // Меню действий с буфером обмена, плюс ячейки буфера как последний пункт.
    private fun showClipboardActionsMenu() {
        // Positions in this array must match the indices handled in the when block below.
        val items = arrayOf(
            "Копировать",
            "Вставить",
            "Показать буфер обмена",
            "Очистить буфер обмена android",
            "Очистить поле редактора",
            "Выделить всё и копировать",
            "Ячейки буфера"
        )
        val menu = AlertDialog.Builder(this)
            .setTitle("Действия с буфером обмена")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> executeAction(KeyAction.COPY, null)
                    1 -> executeAction(KeyAction.PASTE, null)
                    2 -> executeAction(KeyAction.SHOW_CLIPBOARD, null)
                    3 -> executeAction(KeyAction.CLEAR_CLIPBOARD, null)
                    4 -> executeAction(KeyAction.CLEAR_EDITOR, null)
                    5 -> executeAction(KeyAction.SELECT_ALL_COPY, null)
                    6 -> showClipboardCellsMenu()
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(menu)
    }

    /**
     * One button per stored cell, labelled with its 1-based number and its comment if it has one.
     * A tap inserts and closes; an empty cell only shows a toast and keeps the dialog open. A long
     * press opens the per-cell menu.
     */
    private fun showClipboardCellsMenu() {
        lateinit var dialog: AlertDialog
        val cells = SettingsStore.getClipboardCells(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(24, 8, 24, 8)
        }
        for (i in cells.indices) {
            val cell = cells[i]
            val label = "Ячейка ${i + 1}" + if (cell.comment.isNotBlank()) " (${cell.comment})" else ""
            val button = Button(this).apply {
                text = label
                setOnClickListener {
                    if (cell.content.isNotBlank()) {
                        currentInputConnection?.commitText(cell.content, 1)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(this@ZaldevelKeyboardService, "Ячейка пуста", Toast.LENGTH_SHORT).show()
                    }
                }
                setOnLongClickListener {
                    showClipboardCellItemMenu(i, dialog)
                    true
                }
            }
            layout.addView(button)
        }
        val scroll = ScrollView(this).apply { addView(layout) }
        dialog = AlertDialog.Builder(this)
            .setTitle("Ячейки буфера")
            .setView(scroll)
            .setNegativeButton("Закрыть", null)
            .create()
        showAsAttachedDialog(dialog)
    }

    /**
     * Delete asks for confirmation; edit closes the cells list and opens the cells settings screen
     * in a new task.
     */
    private fun showClipboardCellItemMenu(index: Int, parentDialog: AlertDialog?) {
        val items = arrayOf("Удалить содержимое ячейки", "Редактировать")
        val menu = AlertDialog.Builder(this)
            .setTitle("Ячейка ${index + 1}")
            .setItems(items) { _, which ->
                when (which) {
                    0 -> showClipboardCellDeleteConfirm(index, parentDialog)
                    1 -> {
                        parentDialog?.dismiss()
                        val intent = Intent(this, ClipboardCellsSettingsActivity::class.java).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                        startActivity(intent)
                    }
                }
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(menu)
    }

    /**
     * After clearing, the old list is closed and rebuilt so the cell labels reflect the change.
     */
    private fun showClipboardCellDeleteConfirm(index: Int, parentDialog: AlertDialog?) {
        val dialog = AlertDialog.Builder(this)
            .setTitle("Удалить безвозвратно?")
            .setPositiveButton("Удалить") { _, _ ->
                SettingsStore.clearClipboardCell(this, index)
                Toast.makeText(this, "Ячейка ${index + 1} очищена", Toast.LENGTH_SHORT).show()
                parentDialog?.dismiss()
                showClipboardCellsMenu()
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(dialog)
    }

    /**
     * True from the start of recording or listening until stop, result or cancel; the top bar
     * reads it through refreshLayout.
     */
    private var voiceActive: Boolean = false
    private val audioRecorder = AudioRecorder()

    /**
     * Starts or stops voice input depending on voiceActive. Without the microphone permission it
     * opens the main app and returns with voiceActive still false, which the bridge start handler
     * in onCreate relies on.
     */
    private fun toggleVoiceInput() {
        val selectedRecognition = SettingsStore.getRecognitionService(this)
        if (!voiceActive) {
            val permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            if (!permissionGranted) {
                Toast.makeText(this, "Нет разрешения на микрофон — открываю приложение для запроса", Toast.LENGTH_LONG).show()
                val intent = Intent(this, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                startActivity(intent)
                return
            }
            voiceActive = true
            refreshLayout()
            keyboardView.announceForAccessibility("Идёт запись голоса")
            // These three options skip the recorder and use GoogleSpeechRecognizer, whose callback
            // in startGoogleRecognition delivers the text.
            if (selectedRecognition == RecognitionService.GIGACHAT || selectedRecognition == RecognitionService.GOOGLE || selectedRecognition == RecognitionService.POLZA_AI) {
                // Эти варианты используют системное распознавание речи, которое само определяет конец фразы;
                // стилизация применяется ко всем, кроме GOOGLE.
                startGoogleRecognition(applyStyling = selectedRecognition != RecognitionService.GOOGLE)
            } else {
                playRecordingFeedback(start = true)
                // In this mode recording goes on until the next toggle; otherwise the recorder is
                // given a silence timeout and a callback.
                if (SettingsStore.isInsertOnSecondGesture(this)) {
                    audioRecorder.start()
                } else {
                    // Запись останавливается сама после паузы; без речи — отменяется.
                    audioRecorder.start(SettingsStore.getAutoInsertSilenceMs(this)) { hasIncidentalSound ->
                        if (!voiceActive) return@start
                        if (hasIncidentalSound) {
                            // A second toggle takes the stop branch below, which recognizes the
                            // recorded audio.
                            toggleVoiceInput()
                        } else {
                            voiceActive = false
                            refreshLayout()
                            audioRecorder.cancel()
                            playRecordingFeedback(start = false)
                            keyboardView.announceForAccessibility("Речь не обнаружена")
                            VoiceInputBridge.sendVoiceResult(this, false, null, "Речь не обнаружена")
                        }
                    }
                }
            }
        } else {
            voiceActive = false
            refreshLayout()
            keyboardView.announceForAccessibility("Запись остановлена, распознаю")
            // For the system recognizer, stopping only ends listening; the text still arrives
            // through the callback set in startGoogleRecognition.
            if (selectedRecognition == RecognitionService.GIGACHAT || selectedRecognition == RecognitionService.GOOGLE || selectedRecognition == RecognitionService.POLZA_AI) {
                googleSpeechRecognizer?.stop()
            } else {
                playRecordingFeedback(start = false)
                val pcm = audioRecorder.stop()
                // An empty buffer is reported to the user and the bridge instead of being sent for
                // recognition.
                if (pcm.isEmpty()) {
                    Toast.makeText(this, "Ничего не записано", Toast.LENGTH_SHORT).show()
                    VoiceInputBridge.sendVoiceResult(this, false, null, "Ничего не записано")
                    return
                }
                recognizeAudio(pcm)
            }
        }
    }

    private var googleSpeechRecognizer: GoogleSpeechRecognizer? = null

    /** Стилизация распознанного текста через POLZA_AI или GigaChat; без ключа текст вставляется как есть.
     * При ошибке стилизации всё равно вставляется полученный текст. sourceTag — для записи в журнал. */
    private fun finishRecognition(rawText: String, sourceTag: String) {
        val service = SettingsStore.getRecognitionService(this)
        val style = SettingsStore.getTextStyle(this)
        if (service == RecognitionService.POLZA_AI) {
            val key = SettingsStore.getPolzaAiApiKey(this)
            if (key.isBlank()) {
                commitRecognizedText(rawText)
                return
            }
            val model = SettingsStore.getPolzaAiModelId(this)
            PolzaAiClient.punctuate(this, key, model, rawText, style) { styledText, styleError ->
                if (styleError != null) {
                    trace("${sourceTag}_POLZA_AI_STYLE ошибка: $styleError")
                }
                commitRecognizedText(styledText ?: rawText)
            }
            return
        }
        val key = SettingsStore.getGigaChatApiKey(this)
        if (key.isBlank()) {
            commitRecognizedText(rawText)
            return
        }
        val model = SettingsStore.getGigaChatModel(this)
        GigaChatClient.punctuate(this, key, rawText, style, model) { styledText, stylaError ->
            if (stylaError != null) {
                trace("${sourceTag}_GIGACHAT_STYLE ошибка: $stylaError")
            }
            commitRecognizedText(styledText ?: rawText)
        }
    }

    /**
     * Голосовая команда вставки ячейки буфера (см. [VoiceCellCommand]). Возвращает true, если
     * текст оказался такой командой и уже обработан — тогда обычная вставка не нужна.
     */
    private fun tryInsertCellByVoice(text: String): Boolean {
        // The parsed number is 1-based, hence the minus one. A null result means the text is not a
        // cell command and the caller inserts it normally.
        val cellIndex = VoiceCellCommand.parse(text, SettingsStore.CLIPBOARD_CELLS_COUNT) ?: return false
        val cell = SettingsStore.getClipboardCell(this, cellIndex - 1)
        // An empty cell still counts as handled, so the spoken command text is never typed into
        // the field.
        if (cell.content.isBlank()) {
            val message = "Ячейка $cellIndex пуста"
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
            keyboardView.announceForAccessibility(message)
            VoiceInputBridge.sendVoiceResult(this, false, null, message)
            return true
        }
        currentInputConnection?.commitText(cell.content, 1)
        keyboardView.announceForAccessibility("Ячейка $cellIndex вставлена")
        VoiceFeedback.playInsertionSound(this)
        VoiceInputBridge.sendVoiceResult(this, true, null, null)
        return true
    }

    /**
     * Keeps the recognizer in a field so stop and cancel paths can reach it. The callback clears
     * voiceActive when the recognizer ends on its own, reports a null text as an error, then tries
     * a cell command before inserting with or without styling.
     */
    private fun startGoogleRecognition(applyStyling: Boolean) {
        val recognizer = GoogleSpeechRecognizer(this)
        googleSpeechRecognizer = recognizer
        recognizer.start { text, error ->
            if (voiceActive) {
                voiceActive = false
                refreshLayout()
            }
            if (text == null) {
                reportRecognitionError("GOOGLE_SPEECH", error)
                return@start
            }
            if (tryInsertCellByVoice(text)) return@start
            if (applyStyling) finishRecognition(text, "GOOGLE_SPEECH")
            else commitRecognizedText(text)
        }
    }

    // Распознавание записанного PCM выбранным сервисом. Результат локальных распознавателей
    // (Whisper/GigaAM) вставляется как есть, облачных — проходит через стилизацию.
    private fun recognizeAudio(pcm16kHzMono: ByteArray) {
        // The service is read again here, so a setting changed during recording applies. WHISPER
        // writes a WAV file to the cache, overwriting the previous capture. GROK and GEMINI
        // receive WAV bytes in memory and stop early with an error when their key is blank. Local
        // WHISPER and GIGAAM results skip styling. Services not listed start no recognition and
        // deliver no result.
        val service = SettingsStore.getRecognitionService(this)
        val showError: (String?) -> Unit = { error -> reportRecognitionError(service.name, error) }
        val onResult: (String?, String?) -> Unit = onResult@{ text, error ->
            if (text == null) {
                showError(error)
                return@onResult
            }
            if (tryInsertCellByVoice(text)) return@onResult
            if (service == RecognitionService.WHISPER || service == RecognitionService.GIGAAM) commitRecognizedText(text)
            else finishRecognition(text, service.name)
        }
        when (service) {
            RecognitionService.WHISPER -> {
                val wavFile = File(cacheDir, "whisper_capture.wav").apply {
                    writeBytes(WavUtils.wrapPcmAsWav(pcm16kHzMono))
                }
                WhisperRecognizer.recognize(this, SettingsStore.getWhisperModelOption(this), wavFile, onResult)
            }
            RecognitionService.GIGAAM -> {
                GigaAmRecognizer.recognize(this, pcm16kHzMono, onResult)
            }
            RecognitionService.GROK -> {
                val key = SettingsStore.getGrokApiKey(this)
                if (key.isBlank()) {
                    showError("Введите API-ключ Grok в настройках")
                    return
                }
                val model = SettingsStore.getGrokModel(this)
                GrokClient.recognize(this, key, model, WavUtils.wrapPcmAsWav(pcm16kHzMono), onResult)
            }
            RecognitionService.GEMINI -> {
                val key = SettingsStore.getGeminiApiKey(this)
                if (key.isBlank()) {
                    showError("Введите API-ключ Gemini в настройках")
                    return
                }
                val model = SettingsStore.getGeminiModel(this)
                GeminiClient.recognize(this, key, model, WavUtils.wrapPcmAsWav(pcm16kHzMono), onResult)
            }
            else -> Unit
        }
    }

    /**
     * Sound and vibration follow separate settings, so either, both or neither may play.
     */
    private fun playRecordingFeedback(start: Boolean) {
        if (SettingsStore.isRecordingSoundEnabled(this)) {
            if (start) VoiceFeedback.playStartSound(this) else VoiceFeedback.playStopSound(this)
        }
        if (SettingsStore.isRecordingVibrationEnabled(this)) {
            if (start) VoiceFeedback.vibrateStart(this) else VoiceFeedback.vibrateStop(this)
        }
    }

    /**
     * A null error becomes a generic message, which is then logged, shown as a toast, spoken and
     * sent to the bridge.
     */
    private fun reportRecognitionError(serviceTag: String, error: String?) {
        val message = error ?: "Не удалось распознать речь"
        trace("$serviceTag ошибка распознавания: $message")
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        keyboardView.announceForAccessibility("Ошибка распознавания: $message")
        VoiceInputBridge.sendVoiceResult(this, false, null, message)
    }

    /**
     * Maps actions to sound categories; everything besides Enter, backspace and characters shares
     * the OTHER sound.
     */
    private fun keySoundCategoryFor(action: KeyAction): KeySoundCategory = when (action) {
        KeyAction.ENTER -> KeySoundCategory.ENTER
        KeyAction.BACKSPACE -> KeySoundCategory.BACKSPACE
        KeyAction.CHARACTER -> KeySoundCategory.LETTERS_SYMBOLS
        else -> KeySoundCategory.OTHER
    }

    /**
     * Creates the picker once and adds it as the frame's top child. The flag is set before
     * applyKeyboardHeight so the doubled height applies, then the keys are hidden and the picker
     * opens on favourites.
     */
    private fun showEmojiPicker() {
        trace("showEmojiPicker() called")
        val picker = emojiPickerView ?: EmojiPickerView(this, this).apply {
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            emojiPickerView = this
            rootContainer.addView(this)
        }
        showingEmojiPicker = true
        applyKeyboardHeight()
        showEmojiContent()
        picker.refreshBackgroundColor()
        picker.resetToFavoritesWithFocus()
        // Системный BACK возвращает из пикера к клавиатуре, а не закрывает IME.
        registerEmojiBackHandler()
        // Makes the system back action return from the picker instead of dismissing the input
        // method.
        setBackDisposition(BACK_DISPOSITION_WILL_NOT_DISMISS)
    }

    private fun showKeyboardContent() {
        emojiPickerView?.visibility = View.GONE
        keyboardView.visibility = View.VISIBLE
        // The view was GONE while the picker showed, so it is asked to lay out and redraw again.
        keyboardView.requestLayout()
        keyboardView.invalidate()
    }

    private fun showEmojiContent() {
        keyboardView.visibility = View.GONE
        emojiPickerView?.visibility = View.VISIBLE
    }

    private fun registerEmojiBackHandler() {
        // OnBackInvokedDispatcher exists from API 33; on older versions BACK reaches onKeyDown
        // instead.
        if (Build.VERSION.SDK_INT < 33) {
            trace("registerEmojiBackHandler: SDK ${Build.VERSION.SDK_INT} < 33, пропущено")
            return
        }
        if (emojiBackCallback != null) {
            trace("registerEmojiBackHandler: уже зарегистрирован, пропущено")
            return
        }
        val callback = OnBackInvokedCallback {
            trace("OnBackInvokedCallback СРАБОТАЛ")
            onBackToKeyboardRequested()
        }
        emojiBackCallback = callback
        try {
            window?.window?.let { w ->
                w.onBackInvokedDispatcher.registerOnBackInvokedCallback(
                    OnBackInvokedDispatcher.PRIORITY_DEFAULT,
                    callback
                )
            }
            trace("registerEmojiBackHandler: регистрация успешна")
        } catch (e: Exception) {
            trace("registerEmojiBackHandler: ИСКЛЮЧЕНИЕ ${e.javaClass.simpleName}: ${e.message}")
            // Cleared on failure so a later call can try to register again.
            emojiBackCallback = null
        }
    }

    /**
     * Does nothing below API 33 or when no callback is held, so every close path can call it
     * freely.
     */
    private fun unregisterEmojiBackHandler() {
        if (Build.VERSION.SDK_INT < 33) return
        val callback = emojiBackCallback ?: return
        try {
            window?.window?.let { win ->
                win.onBackInvokedDispatcher.unregisterOnBackInvokedCallback(callback)
            }
        } catch (e: Exception) {
            // Игнорируем: окно могло быть уже разрушено.
        }
        emojiBackCallback = null
    }

    /**
     * The picker stays open, so several emoji can be inserted in a row.
     */
    override fun onEmojiSelected(emoji: String) {
        currentInputConnection?.commitText(emoji, 1)
    }

    // Поиск смайликов: пикер скрывается, возвращается клавиатура, а над ней показывается панель поиска.
    override fun onEmojiSearchRequested() {
        trace("onEmojiSearchRequested() called")
        emojiSearchActive = true
        emojiSearchQuery.clear()
        showingEmojiPicker = false
        unregisterEmojiBackHandler()
        setBackDisposition(BACK_DISPOSITION_DEFAULT)
        showKeyboardContent()
        emojiSearchStrip.visibility = View.VISIBLE
        applyKeyboardHeight()
        updateEmojiSearchResults()
        keyboardView.announceForAccessibility("Поиск смайликов. Начните вводить буквы.")
    }

    /**
     * Hides the strip and shrinks the height back; the old query and result buttons are left as
     * they are until the next search replaces them.
     */
    private fun exitEmojiSearch() {
        emojiSearchActive = false
        emojiSearchStrip.visibility = View.GONE
        applyKeyboardHeight()
    }

    /**
     * Also assigns the query label and results row fields, so it must run before
     * updateEmojiSearchResults touches them.
     */
    private fun buildEmojiSearchStrip(): LinearLayout {
        val strip = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                (EMOJI_SEARCH_STRIP_HEIGHT_DP * resources.displayMetrics.density).toInt()
            )
            visibility = View.GONE
        }

        emojiSearchQueryText = TextView(this).apply {
            text = "Поиск смайликов: начните вводить буквы"
            setPadding(24, 8, 24, 4)
        }

        emojiSearchResultsRow = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
        }
        val scroll = HorizontalScrollView(this).apply { addView(emojiSearchResultsRow) }

        strip.addView(emojiSearchQueryText)
        strip.addView(scroll)
        return strip
    }

    /**
     * Rebuilds the strip from the trimmed query. Each emoji matches when its synonyms text
     * contains the query, ignoring case. Example: "ко" matches both "кот" and "кошка". An emoji
     * listed in several categories appears once, and at most 30 buttons are shown. A tap inserts
     * the emoji and closes the search.
     */
    private fun updateEmojiSearchResults() {
        val query = emojiSearchQuery.toString()
        val trimmed = query.trim()

        emojiSearchQueryText.text = if (trimmed.isEmpty()) {
            "Поиск смайликов: начните вводить буквы"
        } else {
            "Запрос: $trimmed"
        }

        emojiSearchResultsRow.removeAllViews()
        if (trimmed.isEmpty()) return

        // Поиск по описаниям смайликов во всех категориях, без повторов, не больше 30 результатов.
        val allEmojis = EmojiData.byCategory.values.flatten()
        val results = allEmojis.filter { (_, synonyms) ->
            synonyms.contains(trimmed, ignoreCase = true)
        }.distinctBy { it.first }.take(30)

        for ((emoji, synonyms) in results) {
            emojiSearchResultsRow.addView(Button(this).apply {
                text = emoji
                textSize = 22f
                contentDescription = synonyms
                setOnClickListener {
                    currentInputConnection?.commitText(emoji, 1)
                    exitEmojiSearch()
                }
            })
        }
        if (results.isEmpty()) {
            emojiSearchQueryText.text = "Запрос: $trimmed — ничего не найдено"
        }
    }

    /**
     * Clears the flag before applyKeyboardHeight so the height drops back from double.
     */
    override fun onBackToKeyboardRequested() {
        trace("onBackToKeyboardRequested() called")
        showingEmojiPicker = false
        unregisterEmojiBackHandler()
        setBackDisposition(BACK_DISPOSITION_DEFAULT)
        applyKeyboardHeight()
        showKeyboardContent()
    }

    override fun onWindowShown() {
        super.onWindowShown()
        trace("onWindowShown")
    }

    override fun onWindowHidden() {
        super.onWindowHidden()
        trace("onWindowHidden (система скрывает окно IME целиком) showingEmojiPicker=$showingEmojiPicker")
    }

    /**
     * Stops hold timers so a held key cannot keep repeating after the field goes away, and cancels
     * voice input; the picker itself is closed by the next onStartInputView.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        super.onFinishInputView(finishingInput)
        trace("onFinishInputView finishingInput=$finishingInput showingEmojiPicker=$showingEmojiPicker")
        keyboardView.stopAllHoldTimers()
        if (voiceActive) {
            voiceActive = false
            audioRecorder.cancel()
            googleSpeechRecognizer?.stop()
            googleSpeechRecognizer = null
        }
    }

    // Горячие клавиши и буквы физической клавиатуры, а также BACK для выхода из смайликов.
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (event != null) {
            val hotkeyBindings = SettingsStore.getHotkeyBindings(this)
            // Only shift, alt, ctrl and meta bits remain. Example: Ctrl+Shift gives META_CTRL_ON
            // or META_SHIFT_ON, while caps lock and num lock bits are dropped.
            val meta = event.metaState and
                (KeyEvent.META_SHIFT_ON or KeyEvent.META_ALT_ON or KeyEvent.META_CTRL_ON or KeyEvent.META_META_ON)
            if (hotkeyBindings.isNotEmpty() && (meta != 0 || keyCode in HOTKEY_SAFE_WITHOUT_MODIFIER
                    || keyCode in HOTKEY_MODIFIER_KEY_CODES)
            ) {
                trace("onKeyDown: keyCode=$keyCode metaState=${event.metaState} relevantMeta=$meta " +
                    "известныхСочетаний=${hotkeyBindings.size}")
            }
            // Сочетание из одних модификаторов ищется среди привязок к клавишам-модификаторам;
            // обычная клавиша без модификатора учитывается, только если она безопасна для этого.
            val binding = if (keyCode in HOTKEY_MODIFIER_KEY_CODES && meta != 0) {
                // Example: pressing Ctrl while Shift is held reports a modifier key code with
                // nonzero meta, so it matches any binding on a modifier key with the same meta,
                // whichever modifier key that binding names. A modifier with no meta returns null,
                // and a plain key without modifiers matches only if it is in the safe list.
                hotkeyBindings.firstOrNull { it.keyCode in HOTKEY_MODIFIER_KEY_CODES && it.metaState == meta }
            } else if (keyCode in HOTKEY_MODIFIER_KEY_CODES) {
                null
            } else if (meta != 0 || keyCode in HOTKEY_SAFE_WITHOUT_MODIFIER) {
                hotkeyBindings.firstOrNull { it.keyCode == keyCode && it.metaState == meta }
            } else {
                null
            }
            if (binding != null) {
                trace("onKeyDown: горячая клавиша ${binding.displayName} -> ${binding.action}")
                executeAction(binding.action, null)
                return true
            }
            // Applies only with no modifiers or shift alone; the second argument asks for Russian
            // letters when the keyboard language is Russian.
            if (SettingsStore.isPhysicalKeyboardOverrideEnabled(this) && (meta == 0 || meta == KeyEvent.META_SHIFT_ON)) {
                val isShifted = meta == KeyEvent.META_SHIFT_ON
                physicalLetterFor(keyCode, language == KeyboardLanguage.RUSSIAN, isShifted)?.let { ch ->
                    currentInputConnection?.commitText(ch.toString(), 1)
                    return true
                }
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            trace("onKeyDown BACK showingEmojiPicker=$showingEmojiPicker")
            val now = System.currentTimeMillis()
            if (showingEmojiPicker) {
                lastEmojiBackHandledAtMs = now
                onBackToKeyboardRequested()
                return true
            }
            if (emojiSearchActive) {
                lastEmojiBackHandledAtMs = now
                exitEmojiSearch()
                return true
            }
            // Example: BACK at t closes the picker; another BACK at t+200 is swallowed; one at
            // t+600 reaches the default handling. The time is stamped only here, not by the API 33
            // callback.
            if (now - lastEmojiBackHandledAtMs < 500) {
                trace("onKeyDown BACK: поглощён как дубликат недавнего перехода из смайликов")
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onCreate() {
        super.onCreate()
        // The logging switch is read once when the service is created.
        ActionLog.setLoggingEnabled(!SettingsStore.isLoggingDisabled(this))
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The listener stays registered for the whole service lifetime and is removed in
        // onDestroy.
        clipboardManager.addPrimaryClipChangedListener(clipboardHistoryListener)
        voiceInputBridgeReceiver = VoiceInputBridge.register(
            this,
            {
                // After the toggle, voiceActive shows whether recording started; false can only
                // mean the permission was missing, which is what the bridge is told.
                if (!voiceActive) {
                    toggleVoiceInput()
                    if (voiceActive) {
                        val mode = SettingsStore.getRecognitionService(this)
                        // Сообщаем, остановится ли запись сама (без повторной команды).
                        val autoInsert =
                            mode == RecognitionService.GIGACHAT || mode == RecognitionService.GOOGLE || mode == RecognitionService.POLZA_AI ||
                                !SettingsStore.isInsertOnSecondGesture(this)
                        VoiceInputBridge.sendVoiceStatus(this, autoInsert)
                    } else {
                        VoiceInputBridge.sendVoiceResult(this, false, null, "Нет разрешения на микрофон")
                    }
                }
            },
            {
                // A stop request while nothing is recording is ignored.
                if (voiceActive) toggleVoiceInput()
            },
            {
                // Очистка всего текста в поле ввода.
                val connection = currentInputConnection
                // Without a focused field, the bridge gets a failure message instead of the clear.
                if (connection == null) {
                    keyboardView.announceForAccessibility("Нет поля ввода в фокусе")
                    VoiceInputBridge.sendVoiceResult(this, false, null, "Нет поля ввода в фокусе")
                } else {
                    connection.performContextMenuAction(android.R.id.selectAll)
                    connection.commitText("", 1)
                    keyboardView.announceForAccessibility("Текст удалён")
                    VoiceInputBridge.sendVoiceResult(this, true, "", null)
                }
            }
        )
    }

    override fun onDestroy() {
        trace("onDestroy (сервис клавиатуры уничтожается)")
        super.onDestroy()
        unregisterEmojiBackHandler()
        // The input view may never have been created, so the lateinit field is checked before use.
        if (::keyboardView.isInitialized) {
            keyboardView.stopAllHoldTimers()
        }
        // Releases the shared recognition models and sound player, then removes the clipboard
        // listener and the bridge receiver added in onCreate.
        WhisperModelManager.release()
        GigaAmModelManager.release()
        KeySoundPlayer.release()
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.removePrimaryClipChangedListener(clipboardHistoryListener)
        voiceInputBridgeReceiver?.let { unregisterReceiver(it) }
        voiceInputBridgeReceiver = null
    }

    /**
     * Receiver returned by VoiceInputBridge.register in onCreate; kept so onDestroy can unregister
     * it.
     */
    private var voiceInputBridgeReceiver: BroadcastReceiver? = null

    // Запоминает новые записи буфера обмена в истории, если она включена.
    private val clipboardHistoryListener = ClipboardManager.OnPrimaryClipChangedListener {
        // Checked on every clip change, so turning history off stops recording new entries at
        // once.
        if (!SettingsStore.isClipboardHistoryEnabled(this)) return@OnPrimaryClipChangedListener
        val clipboardManager = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboardManager.primaryClip
        if (clip != null && clip.itemCount > 0) {
            val text = clip.getItemAt(0).coerceToText(this)?.toString()
            // Only the first item is stored, and only when it has non-blank text.
            if (!text.isNullOrBlank()) {
                SettingsStore.addClipboardHistoryEntry(this, text)
            }
        }
    }
}
