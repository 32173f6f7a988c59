/*
 * Tests that drive KeyboardView with real motion events instead of accessibility clicks. They lay
 * the input view out at a fixed 1080-pixel width, find a key's centre by summing offsets up the
 * parent chain, and dispatch down, move and up events at that point. Holds and repeats are timed
 * by idling the paused main looper for exact milliseconds. The hold and repeat settings written
 * before each harness therefore fix the expected timeline to the millisecond. Other tests check
 * colour, height and typeface options, spoken letter words and the sticky pressed look.
 */
package com.zaldevel.keyboard.ime

import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.zaldevel.keyboard.testutil.ImeHarness
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    /**
     * A getter, so each use fetches the current test application rather than one captured at
     * construction.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    /**
     * Flattens the view tree depth-first, the view itself first, so that filters can search every
     * descendant.
     */
    private fun all(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Fails unless exactly one KeyboardView sits under the input view.
     */
    private fun ImeHarness.view() = all(inputView).filterIsInstance<KeyboardView>().single()

    /** Centre of the key [d] in the input view's coordinates (keys made by a relayout get laid out first). */
    private fun ImeHarness.at(d: String): Pair<Float, Float> {
        // Width is exact and height at most 1600 pixels, so the measured height is the view's own.
        // Layout then gives every key its left and top.
        inputView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST))
        inputView.layout(0, 0, 1080, inputView.measuredHeight)
        var v = key(d)
        var x = v.width / 2f
        var y = v.height / 2f
        // Adds each ancestor's left and top up to the input view. For example, a key 80 wide and
        // 120 high at left 100, inside a row at top 300, gives (140, 360).
        while (v !== inputView) { x += v.left; y += v.top; v = v.parent as View }
        return x to y
    }

    /**
     * Time of the last ACTION_DOWN. MotionEvent expects every later event of the same gesture to
     * carry that same down time.
     */
    private var downAt = 0L

    private fun ImeHarness.touch(action: Int, p: Pair<Float, Float>) {
        if (action == MotionEvent.ACTION_DOWN) downAt = SystemClock.uptimeMillis()
        // Meta state is 0; only the action, position and the two times vary.
        inputView.dispatchTouchEvent(MotionEvent.obtain(downAt, SystemClock.uptimeMillis(), action, p.first, p.second, 0))
    }

    private fun ImeHarness.press(d: String) = touch(MotionEvent.ACTION_DOWN, at(d))
    private fun ImeHarness.release(d: String) = touch(MotionEvent.ACTION_UP, at(d))

    /**
     * Idling after release lets posted key handling run before the next tap or assertion.
     */
    private fun ImeHarness.touchTap(d: String) { press(d); release(d); idle() }

    /**
     * Advances the paused clock and runs everything due within that span. This lets a test stop
     * one millisecond before a timer deadline and then step onto it.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun tapsTypeRussianAndEnglishWords() {
        val h = ImeHarness()
        // Cyrillic letters go through real touches, while the language key and English letters use
        // the harness tap. Both paths end in the same text.
        listOf("заглавная П", "р", "и", "в", "е", "т", "пробел").forEach { h.touchTap(it) }
        h.tap("смена языка")
        listOf("w", "o", "r", "l", "d").forEach { h.tap(it) }
        assertEquals("Привет world", h.text)
    }

    @Test fun shiftAndSymbolPagesSwitch() {
        val h = ImeHarness()
        // On an empty field shift starts on for one letter; one tap turns it off.
        assertTrue(h.key("заглавные буквы, включено на одну букву").isSelected)
        h.tap("заглавные буквы, включено на одну букву")
        assertFalse(h.key("заглавные буквы, выключено").isSelected)
        h.key("ф")
        // Holding shift while it is off locks capitals.
        h.hold("заглавные буквы, выключено")
        assertTrue(h.key("заглавные буквы, зафиксировано").isSelected)
        h.tap("символы")
        h.tap("дополнительные символы")
        h.tap("тильда")
        // Tapping the symbols key from the extra-symbols page returns to the first symbol page,
        // where the multiplication sign is.
        h.tap("символы")
        h.tap("умножение")
        assertEquals("~×", h.text)
        // The stacks stand at the left and right of the last two rows: "буквы" is the bottom-left key.
        val kv = h.view()
        assertEquals(h.at("буквы").second, h.at("запятая").second)
        assertTrue(h.at("дополнительные символы").second < h.at("буквы").second)
        assertTrue(h.at("удалить").first > h.at("точка").first)
        // A touch 5 pixels in from the bottom-left of the keyboard view lands on the letters key.
        // The test then expects the capital Ф key, so the lock survives the trip through the
        // symbol pages.
        h.touch(MotionEvent.ACTION_DOWN, 5f to kv.bottom - 5f)
        h.touch(MotionEvent.ACTION_UP, 5f to kv.bottom - 5f)
        h.idle()
        h.key("заглавная Ф")
    }

    @Test fun heldLetterGivesItsReplacement() {
        // 500 ms becomes the hold time for the held-letter steps below.
        SettingsStore.setLongPressGraceTimeoutMs(ctx, 500)
        val h = ImeHarness()
        h.touchTap("заглавная В")
        h.touchTap("с")
        // A key with a hold types on release; held for the hold time it gives its hold instead.
        h.press("е")
        // At 499 ms only the two earlier letters are typed; the held letter waits for release.
        idleFor(499)
        assertEquals("Вс", h.text)
        // The 500th millisecond reaches the hold time, so the release types ё instead of е.
        idleFor(1)
        h.release("е")
        h.idle()
        assertEquals("Всё", h.text)
        // A screen reader's click then long click: the hold undoes the tap just made.
        h.tap("пробел")
        h.tap("е")
        h.hold("е")
        assertEquals("Всё ё", h.text)
    }

    /**
     * Gives held backspace its timeline: first deletion at 500 ms, then every 100 ms. After three
     * single deletions the word mode takes over, every 300 ms.
     */
    private fun backspaceSettings() {
        SettingsStore.setLongPressGraceTimeoutMs(ctx, 500)
        SettingsStore.setBackspaceRepeatIntervalMs(ctx, 100)
        SettingsStore.setFastWordDeleteEnabled(ctx, true)
        SettingsStore.setFastWordDeleteThreshold(ctx, 3)
        SettingsStore.setFastWordDeleteIntervalMs(ctx, 300)
    }

    @Test fun heldBackspaceRepeatsThenDeletesWords() {
        backspaceSettings()
        val h = ImeHarness(text = "alpha beta gamma")
        h.press("удалить")
        idleFor(499)
        assertEquals("alpha beta gamma", h.text)
        idleFor(1)
        assertEquals("alpha beta gamm", h.text)
        // Repeats at 600 and 700 ms remove two more characters. The three single deletions reach
        // the threshold of 3.
        idleFor(200)
        assertEquals("alpha beta ga", h.text)
        // From here each 300 ms step removes a word: "ga" at 1000 ms.
        idleFor(300)
        assertEquals("alpha beta ", h.text)
        // At 1300 ms "beta" goes together with the space after it.
        idleFor(300)
        assertEquals("alpha ", h.text)
        h.release("удалить")
        // After release no timer is left running: another second changes nothing.
        idleFor(1000)
        assertEquals("alpha ", h.text)
    }

    @Test fun stopAllHoldTimersStopsARunningRepeat() {
        backspaceSettings()
        val h = ImeHarness(text = "abcdef")
        h.press("удалить")
        // Deletions at 500 and 600 ms take "abcdef" to "abcd".
        idleFor(600)
        assertEquals("abcd", h.text)
        // Finishing the input view is expected to stop the repeat. Neither the next 2 s nor the
        // late release delete anything.
        h.service.onFinishInputView(false)
        idleFor(2000)
        h.release("удалить")
        h.idle()
        assertEquals("abcd", h.text)
    }

    @Test fun swipeRunsItsActionAndTypesNoKey() {
        // Right swipe is set to backspace and down swipe to nothing, so the second gesture must
        // change nothing at all.
        SettingsStore.setGestureAction(ctx, GestureDirection.RIGHT, KeyAction.BACKSPACE)
        SettingsStore.setGestureAction(ctx, GestureDirection.DOWN, null)
        val h = ImeHarness(text = "abc")
        val (x, y) = h.at("ф")
        h.touch(MotionEvent.ACTION_DOWN, x to y)
        // A drag of 200 and then 400 pixels right from ф's centre counts as a right swipe. One
        // character is deleted and ф is not typed.
        h.touch(MotionEvent.ACTION_MOVE, x + 200 to y)
        h.touch(MotionEvent.ACTION_UP, x + 400 to y)
        h.idle()
        assertEquals("ab", h.text)
        val (_, y2) = h.at("пробел")
        // A downward drag from the й row to the space row has no action assigned. It types neither
        // key, so the text stays "ab".
        h.touch(MotionEvent.ACTION_DOWN, x to h.at("й").second)
        h.touch(MotionEvent.ACTION_UP, x to y2)
        h.idle()
        assertEquals("ab", h.text)
    }

    @Test fun colourAndHeightOptionsChangeTheView() {
        val plain = ImeHarness(text = "а")
        val key = plain.key("ф") as TextView
        // With no settings written the expected defaults are red text, a black background and the
        // small height.
        assertEquals(FontColorOption.RED.colorInt, key.currentTextColor)
        assertEquals(BackgroundColorOption.BLACK.colorInt, (plain.view().background as ColorDrawable).color)
        val density = ctx.resources.displayMetrics.density
        // The expected pixel height is the option's dp times density, truncated by toInt.
        assertEquals((KeyboardHeightOption.SMALL.dp * density).toInt(), plain.view().measuredHeight)

        SettingsStore.setBackgroundColor(ctx, BackgroundColorOption.YELLOW)
        SettingsStore.setFontColor(ctx, FontColorOption.BLACK_BOLD_NO_BORDER)
        SettingsStore.setKeyboardHeightOption(ctx, KeyboardHeightOption.LARGE)
        val h = ImeHarness(text = "а")
        val k = h.key("ф") as TextView
        // The bold-without-border option is expected to use BLACK's colour with a bold typeface.
        // The large height also gives bigger key text than the first harness's.
        assertEquals(FontColorOption.BLACK.colorInt, k.currentTextColor)
        assertEquals(Typeface.BOLD, k.typeface.style)
        assertTrue(k.textSize > key.textSize)
        assertEquals(BackgroundColorOption.YELLOW.colorInt, (h.view().background as ColorDrawable).color)
        assertEquals((KeyboardHeightOption.LARGE.dp * density).toInt(), h.view().measuredHeight)
        // A pressed key takes the pressed colour.
        h.press("ф")
        // current is the drawable for the key's present state. While pressed, its fill is expected
        // to be the chosen background's pressed colour.
        assertEquals(BackgroundColorOption.YELLOW.keyPressedColorInt, (k.background.current as GradientDrawable).color!!.defaultColor)
        h.release("ф")
        assertFalse(k.isPressed)
        h.idle()
    }

    @Test fun phoneticWordAndStickyFocusFollowTheirSettings() {
        SettingsStore.setPhoneticAnnouncementEnabled(ctx, true)
        SettingsStore.setStickyFocusEnabled(ctx, true)
        val h = ImeHarness(text = "а")
        // Accessibility is switched on after the harness is built and before any focus event is
        // sent.
        shadowOf(ctx.getSystemService(AccessibilityManager::class.java)).setEnabled(true)
        val heard = mutableListOf<String>()
        (h.view().parent as View).accessibilityDelegate = object : View.AccessibilityDelegate() {
            // Collects the text of each announcement that a child sends up. Returning false keeps
            // the event from going further up the tree.
            override fun onRequestSendAccessibilityEvent(host: ViewGroup, child: View, event: AccessibilityEvent): Boolean {
                if (event.eventType == AccessibilityEvent.TYPE_ANNOUNCEMENT) heard += event.text.joinToString()
                return false
            }
        }
        // Once the phonetic interval has passed, focus on б is announced as the word "борис".
        h.key("б").sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED)
        idleFor(SettingsStore.getPhoneticIntervalMs(ctx))
        assertEquals(listOf("борис"), heard)
        // Focus that leaves the letter before the interval says nothing.
        shadowOf(ctx.getSystemService(AccessibilityManager::class.java)).setTouchExplorationEnabled(true)
        // With touch exploration on, the test expects focusing and clearing focus on в to both
        // return true.
        assertTrue(h.key("в").performAccessibilityAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS, null))
        idleFor(100)
        assertTrue(h.key("в").performAccessibilityAction(AccessibilityNodeInfo.ACTION_CLEAR_ACCESSIBILITY_FOCUS, null))
        idleFor(SettingsStore.getPhoneticIntervalMs(ctx))
        assertEquals(listOf("борис"), heard)
        // With sticky focus the key keeps its pressed look for the hide delay after the finger leaves.
        h.press("ф")
        h.release("ф")
        // Sticky focus keeps ф pressed after the release until its timeout passes.
        assertTrue(h.key("ф").isPressed)
        idleFor(SettingsStore.getStickyFocusTimeoutMs(ctx))
        assertFalse(h.key("ф").isPressed)
    }
}
