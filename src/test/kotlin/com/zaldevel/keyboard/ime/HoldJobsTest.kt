/*
 * Tests of held keys and long-running key behaviour: the backspace pause after long continuous
 * deletion, holds on zero, space and shift, and the accent menu. Each test that changes a setting
 * writes it before creating its harness. The time-based test moves the paused system clock by hand
 * between taps.
 */
package com.zaldevel.keyboard.ime

import android.text.InputType.TYPE_CLASS_PHONE
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldevel.keyboard.ime"])
class HoldJobsTest {
    @Test fun backspaceSafetyValvePausesAfterTwentySecondsWithoutPause() {
        val h = ImeHarness(text = "x".repeat(20))
        // Taps fall every 2.9 s, at 0, 2.9 … 23.2 s. Only the first seven, at 0 to 17.4 s, delete,
        // so 20 characters become 13.
        repeat(9) {
            h.tap("удалить")
            ShadowSystemClock.advanceBy(Duration.ofMillis(2900))
        }
        // Deletions at 0 … 20.3 s: the eighth (over 20 s) trips the valve, the ninth falls in its pause.
        assertEquals(13, h.text.length)
        // After the loop the clock stands at 26.1 s, and the test expects the pause to be over:
        // one more tap takes 13 to 12.
        h.tap("удалить")
        assertEquals(12, h.text.length)
    }

    @Test fun holdOnZeroInsertsPlus() {
        val h = ImeHarness(TYPE_CLASS_PHONE)
        // On a phone field the zero key's hold types a plus instead of the digit.
        h.hold(ZERO)
        assertEquals("+", h.text)
    }

    @Test fun spaceHoldUndoesTheSpaceAndRunsChosenAction() {
        SettingsStore.setSpaceHoldAction(app, KeyAction.PASTE)
        val h = ImeHarness(text = "ab")
        // The clipboard is filled before the space tap so the paste action has something to
        // insert.
        clip = "c"
        h.tap("пробел")
        // The hold removes the space the preceding tap typed, then pastes, giving "abc" rather
        // than "ab c".
        h.hold("пробел")
        assertEquals("abc", h.text)
    }

    @Test fun shiftHoldLocksCapitals() {
        val h = ImeHarness(text = "а")
        h.tap(SHIFT_OFF)
        // Tapping the key while shift is off turns it to one-letter shift, whose description the
        // hold then finds. Two capitals in a row show that the lock held after the first letter.
        h.hold(SHIFT_ONE)
        h.tap("заглавная Б")
        h.tap("заглавная В")
        assertEquals("аБВ", h.text)
    }

    @Test fun frenchAccentMenuOffersLetters() {
        SettingsStore.setSelectedInputLanguages(app, listOf(KeyboardLanguage.FRENCH))
        val h = ImeHarness(text = "a")
        h.hold("e")
        // The menu item text pairs the accented letter with its description. pick(1) then takes
        // the second item, è.
        assertEquals("é — e accent aigu", "${shadowOf(dialog).items[0]}")
        pick(1)
        assertEquals("aè", h.text)
    }
}
