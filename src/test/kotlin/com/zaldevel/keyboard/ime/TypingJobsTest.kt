/*
 * Tests of typing rules: which layout a field type gets, one-shot capitals, automatic space and
 * capital after sentence punctuation, double space and double enter, enter in a plain field, and
 * cycling languages with the numeric keypad. The constants at the top are key descriptions shared
 * with the hold tests. Each test reads results through the harness's text and key descriptions.
 */
package com.zaldevel.keyboard.ime

import android.app.Activity
import android.text.InputType.TYPE_CLASS_NUMBER
import android.text.InputType.TYPE_CLASS_PHONE
import android.text.InputType.TYPE_CLASS_TEXT
import android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD
import android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
import android.view.inputmethod.EditorInfo.IME_ACTION_SEND
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The zero key's description also names its plus-on-hold, so its presence marks the numeric
 * keypad.
 */
const val ZERO = "0, или плюс если нажать с удержанием"
const val SHIFT_OFF = "заглавные буквы, выключено"
const val SHIFT_ONE = "заглавные буквы, включено на одну букву"

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldevel.keyboard.ime"]) // the service's System.currentTimeMillis follows the paused clock
class TypingJobsTest {
    /**
     * True when any key currently shown has description d.
     */
    private fun ImeHarness.has(d: String) = d in descriptions()

    @Test fun numericKeypadForNumberFieldsLettersOtherwiseAndOneShotShiftOnEmptyField() {
        assertTrue(ImeHarness(TYPE_CLASS_PHONE).has(ZERO))
        // A number field gets the keypad even with the password variation.
        assertTrue(ImeHarness(TYPE_CLASS_NUMBER or TYPE_NUMBER_VARIATION_PASSWORD).has(ZERO))
        // A field with text gets letters with shift off. An empty field starts with one-letter
        // shift, which drops after one capital.
        assertTrue(ImeHarness(text = "а").run { !has(ZERO) && has(SHIFT_OFF) && has("й") })
        val h = ImeHarness()
        h.tap("заглавная Й")
        h.tap("й")
        assertEquals("Йй", h.text)
    }

    @Test fun autoSpaceAndCapitalAfterSentenceEnd() {
        val h = ImeHarness(text = "а")
        h.tap("запятая")
        h.tap("б")
        h.tap("точка")
        // A comma gets an automatic space but no capital. A period gets both, giving "а, б. В".
        h.tap("заглавная В")
        assertEquals("а, б. В", h.text)
    }

    @Test fun backspaceOverAutoSpaceTakesCapitalBackUntilNextSpace() {
        val h = ImeHarness(text = "а")
        h.tap("точка")
        // Backspace removes only the automatic space, and shift goes back to off.
        h.tap("удалить")
        assertEquals("а.", h.text)
        assertTrue(h.has(SHIFT_OFF))
        h.tap("пробел")
        // Typing a space brings the capital back.
        h.tap("заглавная Б")
        assertEquals("а. Б", h.text)
    }

    @Test fun withoutAutoSpaceCapitalWaitsForSpace() {
        SettingsStore.setAutoSpaceAfterPunctuationEnabled(app, false)
        val h = ImeHarness(text = "а")
        h.tap("точка")
        h.tap("пробел")
        h.tap("заглавная Б")
        assertEquals("а. Б", h.text)
    }

    @Test fun dotInsideEmailWordIsLeftAlone() {
        val h = ImeHarness(text = "me@mail")
        h.tap("точка")
        h.tap("р")
        // After @ in the word the period gets no automatic space, so "р" follows it directly.
        assertEquals("me@mail.р", h.text)
    }

    @Test fun doubleSpaceGivesPeriod() {
        SettingsStore.setDoubleSpacePeriodEnabled(app, true)
        val h = ImeHarness(text = "а")
        h.tap("пробел")
        h.tap("б")
        h.tap("пробел")
        // One space after a letter stays a plain space.
        assertEquals("а б ", h.text)
        // A second space turns "а б " into "а б. " and turns on the capital.
        h.tap("пробел")
        h.tap("заглавная В")
        assertEquals("а б. В", h.text)
    }

    @Test fun enterSendsRawKeyInPlainField() {
        val h = ImeHarness(TYPE_CLASS_TEXT or TYPE_TEXT_FLAG_MULTI_LINE, "а")
        // The edit is placed in a started, window-focused activity and focused before enter is
        // tapped. In this multi-line field, enter types "\n".
        Robolectric.buildActivity(Activity::class.java).setup().windowFocusChanged(true).get().setContentView(h.edit)
        h.edit.requestFocus()
        h.tap("ввод")
        assertEquals("а\n", h.text)
    }

    @Test fun doubleEnterInsertsNewlineThenSendsEditorAction() {
        SettingsStore.setDoubleEnterSendEnabled(app, true)
        val h = ImeHarness(imeOptions = IME_ACTION_SEND)
        var sent = -1
        h.edit.setOnEditorActionListener { _, id, _ -> sent = id; true }
        h.tap("ввод")
        // With double enter on, the first enter inserts a newline and sends no action.
        assertEquals("\n" to -1, h.text to sent)
        h.tap("ввод")
        // The second enter sends the field's IME_ACTION_SEND.
        assertEquals(IME_ACTION_SEND, sent)
    }

    @Test fun languageKeyCyclesLanguagesAndNumericKeypad() {
        SettingsStore.setNumericKeypadInLanguageCycle(app, true)
        SettingsStore.setSelectedInputLanguages(app, listOf(KeyboardLanguage.UKRAINIAN, KeyboardLanguage.ENGLISH))
        val h = ImeHarness(text = "а ")
        // The first selected language, Ukrainian, is the starting layout, so "і" can be typed.
        listOf("л", "і", "с").forEach { h.tap(it) }
        assertEquals("а ліс", h.text)
        h.tap("смена языка")
        assertTrue(h.has("q"))
        h.tap("смена языка")
        assertTrue(h.has(ZERO))
        h.tap("смена языка")
        // The cycle runs Ukrainian, English, numeric keypad, then back to Ukrainian, shown by ї.
        assertTrue(h.has("ї"))
    }

    @Test fun commaKeyGivesAtInEnglish() {
        val h = ImeHarness(text = "a")
        h.tap("смена языка")
        h.tap("собачка")
        // In English the comma position holds the @ key, and no comma key is shown.
        assertEquals("a@", h.text)
        assertFalse(h.has("запятая"))
    }
}
