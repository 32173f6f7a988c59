/*
 * Tests of hardware key handling: hotkey bindings saved in settings, and the override that maps
 * physical keys to Russian letters. The press helper calls onKeyDown directly with the given meta
 * state, idles the looper and returns whether the service consumed the key.
 */
package com.zaldevel.keyboard.ime

import android.view.KeyEvent
import android.view.KeyEvent.KEYCODE_A
import android.view.KeyEvent.KEYCODE_Q
import android.view.KeyEvent.KEYCODE_V
import android.view.KeyEvent.META_CTRL_LEFT_ON
import android.view.KeyEvent.META_CTRL_ON
import android.view.KeyEvent.META_SHIFT_LEFT_ON
import android.view.KeyEvent.META_SHIFT_ON
import com.zaldevel.keyboard.ime.SettingsStore.HotkeyBinding
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldevel.keyboard.ime"])
class PhysicalKeyboardTest {
    /**
     * Down and event times are 0 and the repeat count is 0; only the key code and meta state
     * change.
     */
    private fun ImeHarness.press(code: Int, meta: Int = 0) =
        service.onKeyDown(code, KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)).also { idle() }

    @Test fun savedHotkeyRunsItsActionButBareLetterNeverMatches() {
        SettingsStore.saveHotkeyBindings(app, listOf(
            HotkeyBinding(1, "Ctrl+V", KEYCODE_V, META_CTRL_ON, KeyAction.PASTE),
            HotkeyBinding(2, "A", KEYCODE_A, 0, KeyAction.CLEAR_EDITOR)
        ))
        val h = ImeHarness(text = "ab")
        clip = "c"
        // The event carries both META_CTRL_ON and META_CTRL_LEFT_ON, while the binding stores only
        // META_CTRL_ON, and it still matches and pastes.
        assertTrue(h.press(KEYCODE_V, META_CTRL_ON or META_CTRL_LEFT_ON))
        // Bare A is bound to clearing the editor, yet pressing it leaves "abc" in place.
        h.press(KEYCODE_A)
        assertEquals("abc", h.text)
    }

    @Test fun overrideTypesRussianLettersShiftedWithShift() {
        SettingsStore.setPhysicalKeyboardOverrideEnabled(app, true)
        val h = ImeHarness()
        // Q types й, and with shift Й. Both presses must report the key consumed.
        assertTrue(h.press(KEYCODE_Q) && h.press(KEYCODE_Q, META_SHIFT_ON or META_SHIFT_LEFT_ON))
        assertEquals("йЙ", h.text)
    }
}
