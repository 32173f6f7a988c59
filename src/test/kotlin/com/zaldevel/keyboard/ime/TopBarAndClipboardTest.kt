/*
 * Tests of the top-bar keys and the clipboard features. The top-level helpers here are shared by
 * the other tests in this package: the application, the clipboard as a string property, the latest
 * alert dialog, and item and button clicks that idle the main looper afterwards. Dialog choices
 * are made by position, so these tests depend on the order of menu items.
 */
package com.zaldevel.keyboard.ime

import android.app.AlertDialog
import android.app.Application
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.zaldevel.keyboard.settings.ClipboardCellsSettingsActivity
import com.zaldevel.keyboard.settings.SettingsActivity
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

internal val app: Application get() = RuntimeEnvironment.getApplication()
internal val clipboard get() = app.getSystemService(ClipboardManager::class.java)
/**
 * Reading gives the first item's text, or null when there is no clip. Writing replaces the primary
 * clip with plain text labelled "t".
 */
internal var clip: String?
    get() = clipboard.primaryClip?.getItemAt(0)?.text?.toString()
    set(v) = clipboard.setPrimaryClip(ClipData.newPlainText("t", v))
internal val dialog: AlertDialog get() = ShadowAlertDialog.getLatestAlertDialog()
/**
 * Clicks an item of the latest dialog by index, then idles so its handler runs before the next
 * step.
 */
internal fun pick(item: Int) = shadowOf(dialog).clickOnItem(item).also { ShadowLooper.idleMainLooper() }
internal fun confirm() = dialog.getButton(BUTTON_POSITIVE).performClick().also { ShadowLooper.idleMainLooper() }
/**
 * Takes the next started activity from the application's queue, so each call consumes one. It
 * gives null when nothing was started.
 */
internal fun startedActivity() = shadowOf(app).nextStartedActivity?.component?.className

/** The visible view under this one whose text is [text] (picker tabs, dialog buttons). */
internal fun View.byText(text: String): View {
    // Depth-first: the view itself is checked before its children.
    if (this is TextView && this.text.toString() == text) return this
    // Only visible children are searched. A failed search in one child throws, runCatching
    // swallows it and the loop moves on. Because runCatching is inline, a match returns from
    // byText itself.
    if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).takeIf { it.visibility == View.VISIBLE }
        ?.let { runCatching { return it.byText(text) } }
    // Reached when neither this view nor any visible descendant has the text.
    error("no \"$text\"")
}
internal fun dialogButton(text: String) = dialog.window!!.decorView.byText(text)

@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.zaldevel.keyboard.ime"])
class TopBarAndClipboardTest {
    @Test fun copyThenPaste() {
        val h = ImeHarness(text = "привет")
        // Selects the whole six-letter word before copying.
        h.edit.setSelection(0, 6)
        h.tap("копировать в буфер")
        assertEquals("привет", clip)
        h.edit.setSelection(6)
        h.tap("вставить из буфера")
        assertEquals("приветпривет", h.text)
    }

    @Test fun showClipboardOffersCurrentClipWhenHistoryIsOff() {
        val h = ImeHarness()
        clip = "abc"
        h.tap("показать буфер обмена")
        // With history off, the dialog shows the current clip as its message, and the positive
        // button inserts it.
        assertEquals("abc", shadowOf(dialog).message)
        confirm()
        assertEquals("abc", h.text)
    }

    @Test fun historyKeepsFiveNewestWithoutBlanksOrRepeatsAndShowClipboardInsertsOne() {
        SettingsStore.setClipboardHistoryEnabled(app, true)
        val h = ImeHarness()
        // The non-blank clips in order are a, b, a, c, d, e, f. Dropping the earlier a leaves six,
        // and keeping the five newest drops b.
        for (c in listOf("a", "b", " ", "a", "c", "d", "e", "f")) clip = c
        assertEquals(listOf("f", "e", "d", "c", "a"), SettingsStore.getClipboardHistory(app))
        h.tap("показать буфер обмена")
        // Each history entry is a dialog button labelled with its text.
        dialogButton("d").performClick()
        assertEquals("d", h.text)
    }

    @Test fun clipboardMenuRunsChosenAction() {
        val h = ImeHarness()
        clip = "x"
        h.tap("действия с буфером")
        // Item 1 of the clipboard actions menu inserts the current clip.
        pick(1)
        assertEquals("x", h.text)
    }

    @Test fun clearClipboard() {
        val h = ImeHarness()
        clip = "x"
        h.tap("очистить буфер обмена")
        // After clearing, the clip reads as an empty string rather than null.
        assertEquals("", clip)
    }

    @Test fun clearField() {
        val h = ImeHarness(text = "один два")
        h.tap("очистить поле редактора")
        assertEquals("", h.text)
        h.edit.setText("один два")
        h.edit.setSelection(0, 4)
        // A part-selected field is cleared whole, just as one with no selection.
        h.tap("очистить поле редактора")
        assertEquals("", h.text)
    }

    @Test fun selectAllAndCopy() {
        val h = ImeHarness(text = "всё это")
        // With only a caret at 2 the whole text is still selected and copied.
        h.edit.setSelection(2)
        h.tap("выделить всё и скопировать")
        assertEquals("всё это", clip)
    }

    @Test fun styleToggleIsSavedAndDescribed() {
        // Adds the style key to the default enabled set so that it appears in the top bar.
        SettingsStore.setEnabledActions(app, KeyCustomization.defaultEnabled() + KeyAction.STYLE_TOGGLE)
        val h = ImeHarness()
        h.tap("стилизация: без стилизации")
        assertEquals(TextStyle.BUSINESS, SettingsStore.getTextStyle(app))
        // After one tap the key's description names the new style.
        h.key("стилизация: деловой")
    }

    @Test fun autoLettersToggleReturnsToLettersAfterSymbol() {
        val h = ImeHarness(text = "а")
        // Turns auto-switch on. After one symbol the letters page is back, so б can be tapped.
        h.tap("автопереход на буквы: выключено")
        assertTrue(SettingsStore.isAutoSwitchToLettersEnabled(app))
        h.tap("символы")
        h.tap("умножение")
        h.tap("б")
        assertEquals("а×б", h.text)
    }

    @Test fun settingsKeyOpensSettings() {
        ImeHarness().tap("настройки клавиатуры")
        assertEquals(SettingsActivity::class.java.name, startedActivity())
    }

    @Test fun topBarFollowsSavedOrderAndEnabledSetWithoutSettingsIcon() {
        SettingsStore.setSettingsIconHidden(app, true)
        // Reverses the saved top-bar order and enables only four actions. SYMBOLS is enabled but
        // not listed in bar, so the order check covers three keys.
        SettingsStore.setOrder(app, CustomizableGroup.TOP_BAR, SettingsStore.getOrder(app, CustomizableGroup.TOP_BAR).reversed())
        SettingsStore.setEnabledActions(app, setOf(KeyAction.EMOJI, KeyAction.COPY, KeyAction.PASTE, KeyAction.SYMBOLS))
        val d = ImeHarness().descriptions()
        val bar = listOf("копировать в буфер", "вставить из буфера", "смайлики")
        assertEquals(bar, d.filter { it in bar })
        // The hidden settings icon and the disabled clear-field key must both be absent.
        assertFalse("настройки клавиатуры" in d || "очистить поле редактора" in d)
    }

    @Test fun historyEntrySavedToCellAndCellInserted() {
        SettingsStore.setClipboardHistoryEnabled(app, true)
        val h = ImeHarness()
        clip = "адрес"
        h.tap("показать буфер обмена")
        dialogButton("адрес").performLongClick()
        // Item 3 of the history entry's menu saves it to a cell. Store index 2 is the cell
        // labelled "Ячейка 3", so labels count from 1.
        pick(3)
        assertEquals("адрес", SettingsStore.getClipboardCell(app, 2).content)
        h.tap("действия с буфером")
        // Item 6 of the clipboard actions menu opens the list of cells as dialog buttons.
        pick(6)
        dialogButton("Ячейка 3").performClick()
        assertEquals("адрес", h.text)
    }

    @Test fun cellClearedAfterConfirmationAndEditorOpened() {
        SettingsStore.setClipboardCell(app, 0, "x", "")
        val h = ImeHarness()
        h.tap("действия с буфером")
        pick(6)
        dialogButton("Ячейка 1").performLongClick()
        // Item 0 of a cell's long-click menu clears it, but only after confirmation.
        pick(0)
        confirm()
        assertEquals("", SettingsStore.getClipboardCell(app, 0).content)
        dialogButton("Ячейка 1").performLongClick()
        // Item 1 opens the cell editor screen.
        pick(1)
        assertEquals(ClipboardCellsSettingsActivity::class.java.name, startedActivity())
    }
}
