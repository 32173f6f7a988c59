/*
 * Robolectric tests of the emoji picker. Each test starts from a harness with one Cyrillic letter
 * typed and the picker opened by its top-bar key. JUnit makes a new instance for every test
 * method, so the lazy harness gives each test a fresh picker. Tab clicks go through ordinary view
 * clicks and then idle the main looper, so posted work runs before anything is asserted. Emoji
 * themselves are tapped by their spoken descriptions through the harness.
 */
package com.zaldevel.keyboard.ime

import android.view.KeyEvent
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldevel.keyboard.ime"])
class EmojiJobsTest {
    /**
     * Built on first use inside a test. Opening the picker is part of building it, so every test
     * begins on the picker's opening page.
     */
    private val h by lazy { ImeHarness(text = "а").apply { tap("смайлики") } }
    private fun click(text: String) = h.inputView.byText(text).performClick().also { h.idle() }
    private fun shown(d: String) = d in h.descriptions()
    /**
     * Calls onKeyDown directly with a back key-down and returns whether the service consumed it.
     * The back test expects true both while the picker is open and after it has closed.
     */
    private fun back() = h.service.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test fun pickerOpensOnFavouritesAndInsertsOne() {
        assertFalse(shown("пробел"))
        // The camel is reachable without choosing a tab, so the picker opens on a page that
        // already holds it, with no space key shown.
        h.tap("верблюд")
        assertEquals("а🐫", h.text)
    }

    @Test fun categoryGridInsertsEmoji() {
        click("Категории")
        click("Животные")
        h.tap("улитка")
        assertEquals("а🐌", h.text)
    }

    @Test fun favouriteAddedFromCategoryAndRemovedFromFavourites() {
        click("Категории")
        click("Животные")
        h.key("улитка").performLongClick()
        // Item 0 of the long-click menu on a category emoji adds it to favourites.
        pick(0)
        click("Избранные")
        assertTrue(shown("улитка"))
        h.key("верблюд").performLongClick()
        // On the favourites page, item 0 of the same menu removes the emoji instead.
        pick(0)
        assertFalse(shown("верблюд"))
        // After the camel is removed the snail is the first stored favourite.
        assertEquals("🐌", SettingsStore.getFavoriteEmoji(app).first())
    }

    @Test fun keyboardTabReturnsToKeys() {
        click("Клавиатура")
        h.tap("пробел")
        assertEquals("а ", h.text)
    }

    @Test fun backLeavesPickerAndRepeatedBackIsSwallowed() {
        assertTrue(back())
        assertTrue(shown("пробел") && !shown("верблюд"))
        assertTrue(back())
        assertTrue(shown("пробел"))
    }

    @Test fun searchTypesQueryAndInsertsResultClosingStrip() {
        click("Поиск")
        // The query letters are tapped one by one. The field keeps its text until the result is
        // tapped, as the next assertion shows.
        for (c in "улит") h.tap("$c")
        h.tap("улитка")
        assertEquals("а🐌", h.text)
        // Once the result is inserted it is no longer shown, and the next letter reaches the
        // field, so the search strip has closed.
        assertFalse(shown("улитка"))
        h.tap("б")
        assertEquals("а🐌б", h.text)
    }

    @Test fun enterClosesSearch() {
        click("Поиск")
        h.tap("к")
        // Enter while searching closes the search without typing anything: "к" never reaches the
        // field, while the following "б" does.
        h.tap("ввод")
        h.tap("б")
        assertEquals("аб", h.text)
    }
}
