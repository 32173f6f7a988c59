/*
 * Tests of the settings screens. Each activity is built and set up through Robolectric and driven
 * by clicks on views found by id or visible text. Results are checked through what SettingsStore
 * holds afterwards, the latest toast and the activities started. A started activity is captured as
 * its intent and opened with that intent, so navigated screens get the extras the click put in.
 * Refused saves leave stored values unchanged. The buttons and system screens also stay open after
 * a refusal and finish after a good save.
 */
package com.zaldevel.keyboard.settings

import android.app.Activity
import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.BackgroundColorOption
import com.zaldevel.keyboard.ime.GestureDirection
import com.zaldevel.keyboard.ime.KeyAction
import com.zaldevel.keyboard.ime.KeyCustomization
import com.zaldevel.keyboard.ime.KeyboardLanguage
import com.zaldevel.keyboard.ime.RecognitionService
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.ime.SettingsWindowColorOption
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    private val ctx = RuntimeEnvironment.getApplication()

    /**
     * The cast lets any Activity subclass pass through buildActivity. setup takes the activity
     * through to resumed and visible before it is returned.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Activity> open(cls: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(cls as Class<Activity>, intent).setup().get() as T

    /**
     * Idles after the click so posted work, such as toasts and dialogs, has happened before the
     * next check.
     */
    private fun Activity.click(id: Int) = findViewById<View>(id).performClick().also { ShadowLooper.idleMainLooper() }

    /** The activity the click on [id] started, checked to be [cls]. */
    private fun Activity.starts(id: Int, cls: Class<*>): Intent {
        click(id)
        // Consumes the next started intent. A click that started nothing makes the test fail.
        val started = shadowOf(this).nextStartedActivity
        assertEquals(cls.name, started.component?.className)
        return started
    }

    /**
     * Includes the view itself, then every descendant depth-first.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private fun Activity.all(): List<View> = views(window.decorView)

    /**
     * Throws when no view of type T has exactly this text.
     */
    private inline fun <reified T : TextView> Activity.byText(text: String): T =
        all().filterIsInstance<T>().first { it.text.toString() == text }

    /**
     * Joins every text with newlines. A check for a heading followed by "\n" therefore matches a
     * view whose text is that heading, or ends with it.
     */
    private fun Activity.texts() = all().filterIsInstance<TextView>().joinToString("\n") { it.text.toString() }

    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun hubOpensEveryScreenAndStoresAutoCheck() {
        val hub = open(SettingsActivity::class.java)
        assertEquals("Версия 0.53.0", hub.findViewById<TextView>(R.id.versionText).text.toString())
        mapOf(
            R.id.buttonsSettingsButton to ButtonsSettingsActivity::class.java,
            R.id.recognitionSettingsButton to RecognitionSettingsActivity::class.java,
            R.id.gesturesSettingsButton to GesturesSettingsActivity::class.java,
            R.id.colorSchemeSettingsButton to ColorSchemeSettingsActivity::class.java,
            R.id.systemSettingsButton to SystemSettingsActivity::class.java,
            R.id.feedbackSettingsButton to FeedbackSettingsActivity::class.java,
            R.id.backupSettingsButton to BackupSettingsActivity::class.java,
            R.id.additionalSettingsButton to AdditionalSettingsActivity::class.java,
            R.id.aboutButton to AboutActivity::class.java,
        ).forEach { (id, cls) -> open(cls, hub.starts(id, cls)) }

        val auto = hub.findViewById<CheckBox>(R.id.autoCheckUpdatesCheckbox)
        // Automatic update checks start on. The test expects the checkbox click alone to store the
        // change, with no save button pressed.
        assertTrue(auto.isChecked)
        auto.performClick()
        assertFalse(SettingsStore.isAutoCheckUpdatesEnabled(ctx))
    }

    @Test
    fun additionalAndExternalKeyboardScreensOpenTheirScreens() {
        val more = open(AdditionalSettingsActivity::class.java)
        more.click(R.id.gigachatKeyLinkButton)
        val link = shadowOf(more).nextStartedActivity
        // The link button starts an ACTION_VIEW intent for a web page.
        assertEquals(Intent.ACTION_VIEW, link.action)
        assertEquals("https://developers.sber.ru/studio/workspaces/", link.dataString)
        open(ClipboardCellsSettingsActivity::class.java, more.starts(R.id.clipboardCellsButton, ClipboardCellsSettingsActivity::class.java))
        val ext = open(ExternalKeyboardSettingsActivity::class.java,
            more.starts(R.id.externalKeyboardSettingsButton, ExternalKeyboardSettingsActivity::class.java))
        // With no bindings the external keyboard screen shows its placeholder text.
        assertTrue(ext.texts().contains("Пока ничего не назначено"))
        open(HotkeyEditActivity::class.java, ext.starts(R.id.addHotkeyButton, HotkeyEditActivity::class.java))
        open(ExternalKeyboardMoreActivity::class.java, ext.starts(R.id.moreOptionsButton, ExternalKeyboardMoreActivity::class.java))
    }

    @Test
    fun buttonsScreenRefusesElevenTopBarButtonsAndSavesTen() {
        // All actions except emoji are enabled, and the checkboxes must reflect that.
        SettingsStore.setEnabledActions(ctx, KeyCustomization.ALL.map { it.action }.toSet() - KeyAction.EMOJI)
        val a = open(ButtonsSettingsActivity::class.java)
        val emoji = a.byText<CheckBox>("Смайлики")
        val copy = a.byText<CheckBox>("Копировать в буфер")
        assertFalse(emoji.isChecked)
        assertTrue(copy.isChecked)
        emoji.performClick()
        a.byText<Button>("Сохранить").performClick()
        // Checking emoji makes eleven top-bar buttons. Save refuses with a toast naming that
        // count.
        assertEquals("В верхнем ряду можно включить не больше 10 кнопок одновременно (сейчас отмечено 11)", toast())
        assertFalse(KeyAction.EMOJI in SettingsStore.getEnabledActions(ctx))
        // The refused save stores nothing and leaves the screen open.
        assertFalse(a.isFinishing)

        copy.performClick()
        a.byText<Button>("Сохранить").performClick()
        val stored = SettingsStore.getEnabledActions(ctx)
        // Unchecking copy brings the count back to ten. Save then stores emoji without copy and
        // finishes the screen.
        assertTrue(KeyAction.EMOJI in stored && KeyAction.COPY !in stored)
        assertTrue(a.isFinishing)
    }

    @Test
    fun recognitionScreenShowsStoredServiceAndSavesKeyButRefusesNonNumericTimeout() {
        SettingsStore.setRecognitionService(ctx, RecognitionService.GROK)
        SettingsStore.setGrokApiKey(ctx, "old")
        SettingsStore.setAutoInsertSilenceMs(ctx, 1500)
        val a = open(RecognitionSettingsActivity::class.java)
        // The stored service selects its radio button.
        assertEquals(R.id.grokRadio, a.findViewById<RadioGroup>(R.id.serviceRadioGroup).checkedRadioButtonId)
        // The dynamic section holds exactly one EditText, the key field for the chosen service.
        val key = views(a.findViewById(R.id.dynamicSection)).filterIsInstance<EditText>().single()
        assertEquals("old", key.text.toString())
        val silence = a.findViewById<EditText>(R.id.silenceTimeoutInput)
        assertEquals("1500", silence.text.toString())

        key.setText("new")
        silence.setText("abc")
        a.click(R.id.saveRecognitionButton)
        // A non-numeric timeout is refused with a toast, but the key is still saved. Each field is
        // saved on its own.
        assertTrue(ShadowToast.showedToast("Тайм-аут не сохранён: введите число"))
        assertEquals("new", SettingsStore.getGrokApiKey(ctx))
        // The stored timeout keeps its earlier 1500.
        assertEquals(1500, SettingsStore.getAutoInsertSilenceMs(ctx))

        // A fresh screen reads the stored values again. Choosing another service and a numeric
        // timeout then saves both.
        val b = open(RecognitionSettingsActivity::class.java)
        b.findViewById<RadioGroup>(R.id.serviceRadioGroup).check(R.id.googleRadio)
        b.findViewById<EditText>(R.id.silenceTimeoutInput).setText("2000")
        b.click(R.id.saveRecognitionButton)
        assertEquals(RecognitionService.GOOGLE, SettingsStore.getRecognitionService(ctx))
        assertEquals(2000, SettingsStore.getAutoInsertSilenceMs(ctx))
    }

    @Test
    fun gesturesScreenShowsAndAssignsActions() {
        SettingsStore.setGestureAction(ctx, GestureDirection.UP, KeyAction.COPY)
        val a = open(GesturesSettingsActivity::class.java)
        val rows = a.findViewById<LinearLayout>(R.id.container)
        // Each row is a Button labelled with its direction and action.
        assertEquals("Смахнуть вверх: Копировать в буфер", (rows.getChildAt(0) as Button).text.toString())
        rows.getChildAt(0).performClick()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        // Item 0 of the action dialog unassigns the action, clearing it in the store and
        // relabelling the row.
        assertNull(SettingsStore.getGestureAction(ctx, GestureDirection.UP))
        assertEquals("Смахнуть вверх: не назначено", (rows.getChildAt(0) as Button).text.toString())
    }

    @Test
    fun colorSchemeSavesChoicesAndColoursLaterScreens() {
        SettingsStore.setBackgroundColor(ctx, BackgroundColorOption.WHITE)
        val a = open(ColorSchemeSettingsActivity::class.java)
        val background = a.findViewById<Spinner>(R.id.backgroundColorSpinner)
        // Spinner positions follow the enum ordinals.
        assertEquals(BackgroundColorOption.WHITE.ordinal, background.selectedItemPosition)
        background.setSelection(BackgroundColorOption.BLUE.ordinal)
        // The checkbox is set directly, without a click.
        a.findViewById<CheckBox>(R.id.settingsWindowColorCheckbox).isChecked = true
        a.findViewById<Spinner>(R.id.settingsWindowColorSpinner).setSelection(1)
        a.click(R.id.saveColorSchemeButton)
        assertEquals(BackgroundColorOption.BLUE, SettingsStore.getBackgroundColor(ctx))
        assertTrue(SettingsStore.isSettingsWindowColorEnabled(ctx))
        assertEquals(SettingsWindowColorOption.entries[1], SettingsStore.getSettingsWindowColor(ctx))

        val next = open(ExternalKeyboardMoreActivity::class.java)
        // A screen opened later is expected to colour its checkbox text with the stored font
        // colour.
        assertEquals(SettingsStore.getFontColor(ctx).colorInt,
            next.findViewById<CheckBox>(R.id.physicalKeyboardOverrideCheckbox).currentTextColor)
    }

    @Test
    fun systemScreenRefusesEmptyFieldAndNoLanguageThenSaves() {
        SettingsStore.setStickyFocusTimeoutMs(ctx, 1234)
        val a = open(SystemSettingsActivity::class.java)
        val sticky = a.findViewById<EditText>(R.id.stickyFocusTimeoutInput)
        assertEquals("1234", sticky.text.toString())
        sticky.setText("")
        a.click(R.id.saveSystemSettingsButton)
        // An empty numeric field refuses the save with a toast.
        assertEquals("Введите число во всех полях", toast())

        fun pickLanguages(vararg rows: Int) {
            a.click(R.id.selectLanguagesButton)
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            rows.forEach { shadowOf(dialog).clickOnItem(it) }
            dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
            ShadowLooper.idleMainLooper()
        }
        sticky.setText("2500")
        pickLanguages(0, 1) // снимает русский и английский
        // With every language unchecked, the summary reads "ничего не выбрано".
        assertEquals("Выбрано: ничего не выбрано", a.findViewById<TextView>(R.id.selectedLanguagesSummary).text.toString())
        a.click(R.id.saveSystemSettingsButton)
        assertEquals("Нужно выбрать хотя бы один язык", toast())
        // The refusal saves nothing, not even the valid 2500 already in the field, and the screen
        // stays open.
        assertEquals(1234L, SettingsStore.getStickyFocusTimeoutMs(ctx))
        assertFalse(a.isFinishing)

        // Row 2 selects Ukrainian, the only language left after this pick.
        pickLanguages(2)
        a.click(R.id.saveSystemSettingsButton)
        assertEquals(2500L, SettingsStore.getStickyFocusTimeoutMs(ctx))
        assertEquals(listOf(KeyboardLanguage.UKRAINIAN), SettingsStore.getSelectedInputLanguages(ctx))
        assertTrue(a.isFinishing)
    }

    @Test
    fun clipboardCellsAndPhysicalKeyboardScreensShowAndSave() {
        SettingsStore.setClipboardCell(ctx, 0, "привет", "заметка")
        val cells = open(ClipboardCellsSettingsActivity::class.java)
        // The container's EditTexts come in pairs per cell: content first, then the second field.
        val edits = views(cells.findViewById(R.id.clipboardCellsContainer)).filterIsInstance<EditText>()
        assertEquals("привет", edits[0].text.toString())
        assertEquals("заметка", edits[1].text.toString())
        edits[0].setText("пока")
        cells.click(R.id.saveClipboardCellsButton)
        // Only the edited content changes; the second field of cell 0 keeps its value.
        assertEquals(SettingsStore.ClipboardCell("пока", "заметка"), SettingsStore.getClipboardCell(ctx, 0))

        SettingsStore.setPhysicalKeyboardOverrideEnabled(ctx, true)
        val more = open(ExternalKeyboardMoreActivity::class.java)
        val box = more.findViewById<CheckBox>(R.id.physicalKeyboardOverrideCheckbox)
        assertTrue(box.isChecked)
        box.performClick()
        more.click(R.id.savePhysicalKeyboardOverrideButton)
        // The checkbox change takes effect only when its save button is pressed.
        assertFalse(SettingsStore.isPhysicalKeyboardOverrideEnabled(ctx))
    }

    @Test
    fun hotkeyEditorRefusesIncompleteBindingThenRecordsEditsAndDeletes() {
        val a = open(HotkeyEditActivity::class.java)
        // A new binding has no delete button to show.
        assertEquals(View.GONE, a.findViewById<View>(R.id.deleteHotkeyButton).visibility)
        a.click(R.id.saveHotkeyButton)
        assertEquals("Введите название", toast())
        a.findViewById<EditText>(R.id.hotkeyNameInput).setText("Копия")
        a.click(R.id.saveHotkeyButton)
        // Save checks the name first and then the recorded combination, one toast at a time.
        assertEquals("Запишите сочетание клавиш", toast())

        a.click(R.id.recordComboButton)
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CTRL_LEFT, 0, ctrl))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_C, 0, ctrl))
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_C, 0, ctrl))
        // Ctrl down, C down, C up, Ctrl up. The binding keeps key C with META_CTRL_ON only,
        // without the left-Ctrl flag or the Ctrl key itself.
        a.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_CTRL_LEFT, 0, 0))
        // Spinner positions follow the order of gestureAssignableActions.
        a.findViewById<Spinner>(R.id.hotkeyActionSpinner).setSelection(KeyCustomization.gestureAssignableActions().indexOf(KeyAction.COPY))
        a.click(R.id.saveHotkeyButton)
        val binding = SettingsStore.getHotkeyBindings(ctx).single()
        assertEquals(listOf("Копия", KeyEvent.KEYCODE_C, KeyEvent.META_CTRL_ON, KeyAction.COPY),
            listOf(binding.displayName, binding.keyCode, binding.metaState, binding.action))

        val list = open(ExternalKeyboardSettingsActivity::class.java)
        list.findViewById<LinearLayout>(R.id.hotkeyListContainer).getChildAt(0).performClick()
        // Tapping the first row starts the editor for that binding; it is opened from the captured
        // intent.
        val edit = open(HotkeyEditActivity::class.java, shadowOf(list).nextStartedActivity)
        assertEquals("Копия", edit.findViewById<EditText>(R.id.hotkeyNameInput).text.toString())
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.deleteHotkeyButton).visibility)
        edit.click(R.id.deleteHotkeyButton)
        // Deleting removes the only binding, leaving the list empty.
        assertTrue(SettingsStore.getHotkeyBindings(ctx).isEmpty())
    }

    @Test
    fun aboutOpensDescriptionChangelogAndFaq() {
        val a = open(AboutActivity::class.java)
        assertEquals("Версия: 0.53.0", a.findViewById<TextView>(R.id.aboutVersionText).text.toString())
        val description = open(SimpleTextActivity::class.java, a.starts(R.id.descriptionButton, SimpleTextActivity::class.java))
        assertEquals("Описание функционала и настроек", description.title.toString())
        // The description screen's text includes its buttons-actions heading.
        assertTrue(description.texts().contains("Действия с кнопками\n"))
        val changelog = open(SimpleTextActivity::class.java, a.starts(R.id.changelogButton, SimpleTextActivity::class.java))
        assertTrue(changelog.texts().contains("0.53.0"))

        val faq = open(FaqActivity::class.java, a.starts(R.id.faqButton, FaqActivity::class.java))
        val first = AboutContent.FAQ_ITEMS.first()
        faq.byText<Button>(first.question).performClick()
        val answer = open(SimpleTextActivity::class.java, shadowOf(faq).nextStartedActivity)
        assertEquals(first.question, answer.title.toString())
        // Each FAQ question is a button that opens a text screen titled with the question and
        // showing its answer.
        assertTrue(answer.texts().contains(first.answer))
    }
}
