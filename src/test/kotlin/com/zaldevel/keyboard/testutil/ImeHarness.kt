package com.zaldevel.keyboard.testutil

import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.zaldevel.keyboard.ime.ZaldevelKeyboardService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

/** Starts the keyboard the way the system does: service created, input started on a field, input view created and started. */
class ImeHarness(
    inputType: Int = InputType.TYPE_CLASS_TEXT,
    text: String = "",
    imeOptions: Int = EditorInfo.IME_ACTION_UNSPECIFIED
) {
    val controller = Robolectric.buildService(ZaldevelKeyboardService::class.java).create()
    val service: ZaldevelKeyboardService = controller.get()
    val edit = EditText(RuntimeEnvironment.getApplication()).apply {
        this.inputType = inputType
        this.imeOptions = imeOptions
        setText(text)
        setSelection(text.length)
    }
    val editorInfo = EditorInfo()
    val inputView: View

    init {
        val connection = edit.onCreateInputConnection(editorInfo)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(connection, editorInfo)
        inputView = service.onCreateInputView()
        inputView.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.AT_MOST)
        )
        inputView.layout(0, 0, 1080, inputView.measuredHeight)
        service.onStartInputView(editorInfo, false)
        idle()
    }

    val text: String get() = edit.text.toString()

    /** Every descendant of the input view whose content description is [description]. */
    fun keys(description: String): List<View> = descendants(inputView).filter { it.contentDescription?.toString() == description }

    /** The one visible key announced as [description]. */
    fun key(description: String): View =
        keys(description).firstOrNull { visible(it) } ?: error("no key \"$description\"; keys: ${descriptions()}")

    fun descriptions(): List<String> = descendants(inputView).filter { visible(it) }.mapNotNull { it.contentDescription?.toString() }

    /** A screen reader's click: activates the key. */
    fun tap(description: String) {
        key(description).performClick()
        idle()
    }

    /** A screen reader's long click: the key's hold. */
    fun hold(description: String) {
        key(description).performLongClick()
        idle()
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Visible up to the input view (the input view itself is not attached to a window here). */
    fun visible(view: View): Boolean =
        view.visibility == View.VISIBLE && (view === inputView || (view.parent as? View)?.let { visible(it) } ?: false)

    private fun descendants(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()
}
