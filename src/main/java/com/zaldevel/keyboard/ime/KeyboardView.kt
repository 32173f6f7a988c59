package com.zaldevel.keyboard.ime

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.widget.TextView
import kotlin.math.abs

/**
 * Клавиатура: верхняя панель, затем ряды раскладки. Каждая клавиша — отдельный дочерний View с
 * описанием KeyDef.description, так что программа экранного доступа доходит до каждой клавиши;
 * её щелчок нажимает клавишу, долгий щелчок — удержание.
 *
 * Касания обрабатывает сама клавиатура: клавиша нажимается при отпускании пальца, если за время
 * удержания (setLongPressHoldMs) палец не отпущен, срабатывает удержание, и отпускание уже ничего
 * не печатает. Смахивание дальше SWIPE_MIN_DP выполняет действие жеста и клавишу не печатает.
 */
@SuppressLint("ViewConstructor")
class KeyboardView(context: Context) : ViewGroup(context) {

    private var listener: KeyboardViewListener? = null

    /** Ряды сверху вниз: верхняя панель (если в ней есть клавиши), затем ряды раскладки. */
    private var rows: List<List<KeyDef>> = emptyList()
    private var rowViews: List<List<TextView>> = emptyList()

    private var keyboardHeightDp: Int = KeyboardHeightOption.SMALL.dp
    private var backgroundOption: BackgroundColorOption = BackgroundColorOption.BLACK
    private var fontOption: FontColorOption = FontColorOption.RED
    private var gestureActions: Map<GestureDirection, KeyAction?> = emptyMap()
    private var longPressHoldMs: Long = 2000L
    private var backspaceRepeatIntervalMs: Long = SettingsStore.DEFAULT_BACKSPACE_REPEAT_INTERVAL_MS
    private var fastWordDeleteEnabled: Boolean = false
    private var fastWordDeleteThreshold: Int = 5
    private var fastWordDeleteIntervalMs: Long = 300L
    private var stickyFocusEnabled: Boolean = false
    private var stickyFocusHideDelayMs: Long = SettingsStore.DEFAULT_STICKY_FOCUS_TIMEOUT_MS
    private var phoneticAnnouncementEnabled: Boolean = false
    private var phoneticIntervalMs: Long = 400L

    // Таймеры идут через главный поток, а не через post самого View: View вне окна свои
    // отложенные задачи не выполняет.
    private val handler = Handler(Looper.getMainLooper())

    // Текущее касание.
    private var downX = 0f
    private var downY = 0f
    private var heldKey: KeyDef? = null
    private var holdFired = false
    private var swiping = false
    private var repeatCount = 0

    private var pressedView: View? = null
    private var fingerView: View? = null
    private var phoneticKey: KeyDef? = null

    private val holdRunnable = Runnable {
        val key = heldKey ?: return@Runnable
        holdFired = true
        listener?.onKeyLongPressed(key)
        if (key.action == KeyAction.BACKSPACE && heldKey === key) {
            repeatCount = 0
            repeatRunnable.run()
        }
    }

    // Повтор удаления; после fastWordDeleteThreshold повторов (если включено) — удаление по словам.
    // Слушатель может остановить таймеры (защита от залипания), тогда heldKey уже null.
    private val repeatRunnable: Runnable = object : Runnable {
        override fun run() {
            val key = heldKey ?: return
            listener?.onKeyActivated(key)
            if (heldKey !== key) return
            repeatCount++
            if (fastWordDeleteEnabled && repeatCount >= fastWordDeleteThreshold) {
                handler.postDelayed(fastDeleteRunnable, fastWordDeleteIntervalMs)
            } else {
                handler.postDelayed(this, backspaceRepeatIntervalMs)
            }
        }
    }

    private val fastDeleteRunnable: Runnable = object : Runnable {
        override fun run() {
            val key = heldKey ?: return
            listener?.onFastWordDeleteTick()
            if (heldKey === key) handler.postDelayed(this, fastWordDeleteIntervalMs)
        }
    }

    private val unpressRunnable = Runnable { press(null) }

    private val phoneticRunnable = Runnable {
        phoneticKey?.output?.let { KeyboardLayouts.phoneticWordFor(it) }?.let { announceForAccessibility(it) }
    }

    // Фонетическое проговаривание: буква, удерживающая фокус экранного доступа phoneticIntervalMs,
    // называется словом (б — «борис»).
    private val keyAccessibilityDelegate = object : AccessibilityDelegate() {
        override fun sendAccessibilityEventUnchecked(host: View, event: AccessibilityEvent) {
            super.sendAccessibilityEventUnchecked(host, event)
            val key = host.tag as? KeyDef ?: return
            when (event.eventType) {
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED -> {
                    handler.removeCallbacks(phoneticRunnable)
                    phoneticKey = null
                    if (phoneticAnnouncementEnabled && key.action == KeyAction.CHARACTER && key.output?.isLetter() == true) {
                        phoneticKey = key
                        handler.postDelayed(phoneticRunnable, phoneticIntervalMs)
                    }
                }
                AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED -> if (phoneticKey === key) {
                    handler.removeCallbacks(phoneticRunnable)
                    phoneticKey = null
                }
            }
        }
    }

    init {
        setBackgroundColor(backgroundOption.colorInt)
    }

    fun setListener(listener: KeyboardViewListener) {
        this.listener = listener
    }

    /**
     * На страницах символов пары bottomLeftStack и bottomRightStack встают одна над другой слева и
     * справа от двух последних рядов.
     */
    fun setLayout(layout: KeyboardLayout, topBar: KeyRow) {
        val n = layout.rows.size
        val body = layout.rows.mapIndexed { i, row ->
            val left = when (i) {
                n - 2 -> layout.bottomLeftStack?.first
                n - 1 -> layout.bottomLeftStack?.second
                else -> null
            }
            val right = when (i) {
                n - 2 -> layout.bottomRightStack?.first
                n - 1 -> layout.bottomRightStack?.second
                else -> null
            }
            listOfNotNull(left) + row.keys + listOfNotNull(right)
        }
        rows = (if (topBar.keys.isEmpty()) emptyList() else listOf(topBar.keys)) + body
        handler.removeCallbacks(unpressRunnable)
        handler.removeCallbacks(phoneticRunnable)
        pressedView = null
        fingerView = null
        removeAllViews()
        rowViews = rows.map { row -> row.map { key -> createKeyView(key).also { addView(it) } } }
        requestLayout()
        invalidate()
    }

    fun setKeyboardHeightDp(dp: Int) {
        keyboardHeightDp = dp
        requestLayout()
    }

    fun setBackgroundColorOption(option: BackgroundColorOption) {
        backgroundOption = option
        setBackgroundColor(option.colorInt)
        restyleKeys()
    }

    fun setFontColorOption(option: FontColorOption) {
        fontOption = option
        restyleKeys()
    }

    fun setGestureActions(actions: Map<GestureDirection, KeyAction?>) {
        gestureActions = actions
    }

    fun setLongPressHoldMs(ms: Long) {
        longPressHoldMs = ms
    }

    fun setBackspaceRepeatIntervalMs(ms: Long) {
        backspaceRepeatIntervalMs = ms
    }

    fun setFastWordDeleteEnabled(enabled: Boolean) {
        fastWordDeleteEnabled = enabled
    }

    fun setFastWordDeleteThreshold(count: Int) {
        fastWordDeleteThreshold = count
    }

    fun setFastWordDeleteIntervalMs(ms: Long) {
        fastWordDeleteIntervalMs = ms
    }

    fun setStickyFocusEnabled(enabled: Boolean) {
        stickyFocusEnabled = enabled
    }

    fun setStickyFocusHideDelayMs(ms: Long) {
        stickyFocusHideDelayMs = ms
    }

    fun setPhoneticAnnouncementEnabled(enabled: Boolean) {
        phoneticAnnouncementEnabled = enabled
    }

    fun setPhoneticIntervalMs(ms: Long) {
        phoneticIntervalMs = ms
    }

    /** Снимает ожидающее удержание, повтор удаления и удаление по словам. */
    fun stopAllHoldTimers() {
        heldKey = null
        handler.removeCallbacks(holdRunnable)
        handler.removeCallbacks(repeatRunnable)
        handler.removeCallbacks(fastDeleteRunnable)
    }

    private fun createKeyView(key: KeyDef): TextView = TextView(context).apply {
        tag = key
        text = key.label
        gravity = Gravity.CENTER
        maxLines = 1
        contentDescription = key.description
        isFocusable = true
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        isSelected = key.isToggleOn
        setOnClickListener { listener?.onKeyActivated(key) }
        if (key.hasLongPress) {
            setOnLongClickListener {
                listener?.onKeyLongPressed(key)
                true
            }
        }
        accessibilityDelegate = keyAccessibilityDelegate
        styleKey(this, key)
    }

    private fun restyleKeys() {
        rowViews.forEach { row -> row.forEach { styleKey(it, it.tag as KeyDef) } }
    }

    /**
     * Рамка клавиши — keyBorderColorInt (без рамки при noBorder), нажатая клавиша залита
     * keyPressedColorInt с подписью цвета фона, включённая клавиша обведена втрое толще.
     */
    private fun styleKey(view: TextView, key: KeyDef) {
        val density = resources.displayMetrics.density
        val strokePx = when {
            key.isToggleOn -> (6 * density).toInt()
            fontOption.noBorder -> 0
            else -> (2 * density).toInt()
        }
        fun shape(fill: Int) = GradientDrawable().apply {
            setColor(fill)
            cornerRadius = 6 * density
            if (strokePx > 0) setStroke(strokePx, backgroundOption.keyBorderColorInt)
        }
        view.background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_pressed), shape(backgroundOption.keyPressedColorInt))
            addState(intArrayOf(), shape(Color.TRANSPARENT))
        }
        view.setTextColor(
            ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(backgroundOption.colorInt, fontOption.colorInt)
            )
        )
        view.typeface = if (fontOption.bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (fontOption.largeText) 30f else 22f)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val heightPx = (keyboardHeightDp * resources.displayMetrics.density).toInt()
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(heightPx, heightMeasureSpec))
        forEachKeyBounds(measuredWidth, measuredHeight) { view, l, t, r, b ->
            view.measure(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY))
        }
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        forEachKeyBounds(r - l, b - t) { view, kl, kt, kr, kb ->
            // Клавиши, добавленные после измерения, измеряются здесь.
            if (view.measuredWidth != kr - kl || view.measuredHeight != kb - kt) {
                view.measure(MeasureSpec.makeMeasureSpec(kr - kl, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(kb - kt, MeasureSpec.EXACTLY))
            }
            view.layout(kl, kt, kr, kb)
        }
    }

    /** Ряды равной высоты; ширина клавиши в ряду — по её widthWeight. */
    private inline fun forEachKeyBounds(width: Int, height: Int, block: (TextView, Int, Int, Int, Int) -> Unit) {
        if (rows.isEmpty()) return
        rows.forEachIndexed { r, row ->
            val top = height * r / rows.size
            val bottom = height * (r + 1) / rows.size
            val total = row.sumOf { it.widthWeight.toDouble() }
            var acc = 0.0
            row.forEachIndexed { i, key ->
                val left = (width * acc / total).toInt()
                acc += key.widthWeight
                block(rowViews[r][i], left, top, (width * acc / total).toInt(), bottom)
            }
        }
    }

    private fun keyViewAt(x: Float, y: Float): TextView? {
        if (rows.isEmpty() || x < 0 || y < 0 || x >= width || y >= height) return null
        val r = (y * rows.size / height).toInt().coerceIn(0, rows.size - 1)
        val total = rows[r].sumOf { it.widthWeight.toDouble() }
        var acc = 0.0
        rows[r].forEachIndexed { i, key ->
            acc += key.widthWeight
            if (x < width * acc / total) return rowViews[r][i]
        }
        return null
    }

    /** Нажатый вид переходит к [view]; прежняя клавиша теряет его сразу. */
    private fun press(view: View?) {
        handler.removeCallbacks(unpressRunnable)
        if (view === pressedView) return
        pressedView?.isPressed = false
        pressedView = view
        view?.isPressed = true
    }

    /** Палец ушёл с клавиши: при удержании фокуса она остаётся нажатой stickyFocusHideDelayMs. */
    private fun leave() {
        if (stickyFocusEnabled && pressedView != null) {
            handler.removeCallbacks(unpressRunnable)
            handler.postDelayed(unpressRunnable, stickyFocusHideDelayMs)
        } else {
            press(null)
        }
    }

    /** Клавиша под пальцем сменилась на [view] (null — палец не на клавише). */
    private fun track(view: View?) {
        if (view === fingerView) return
        fingerView = view
        if (view != null) press(view) else leave()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = true

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val view = keyViewAt(event.x, event.y)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                stopAllHoldTimers()
                downX = event.x
                downY = event.y
                holdFired = false
                swiping = false
                track(view)
                startHold(view?.tag as? KeyDef)
            }
            MotionEvent.ACTION_MOVE -> {
                if (!holdFired && !swiping && isSwipe(event)) {
                    swiping = true
                    stopAllHoldTimers()
                }
                if (view !== fingerView) {
                    track(view)
                    if (!holdFired && !swiping) startHold(view?.tag as? KeyDef)
                }
            }
            MotionEvent.ACTION_UP -> {
                val key = heldKey
                stopAllHoldTimers()
                track(null)
                if (!holdFired) {
                    if (swiping || isSwipe(event)) {
                        gestureActions[direction(event)]?.let { listener?.onGestureActivated(it) }
                    } else if (key != null) {
                        listener?.onKeyActivated(key)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                stopAllHoldTimers()
                fingerView = null
                press(null)
            }
        }
        return true
    }

    private fun startHold(key: KeyDef?) {
        handler.removeCallbacks(holdRunnable)
        heldKey = key
        if (key != null && key.hasLongPress) handler.postDelayed(holdRunnable, longPressHoldMs)
    }

    private fun isSwipe(event: MotionEvent): Boolean {
        val min = SWIPE_MIN_DP * resources.displayMetrics.density
        return abs(event.x - downX) >= min || abs(event.y - downY) >= min
    }

    private fun direction(event: MotionEvent): GestureDirection {
        val dx = event.x - downX
        val dy = event.y - downY
        return if (abs(dx) >= abs(dy)) {
            if (dx > 0) GestureDirection.RIGHT else GestureDirection.LEFT
        } else {
            if (dy > 0) GestureDirection.DOWN else GestureDirection.UP
        }
    }

    // Исследование касанием (экранный доступ): клавиша под пальцем выглядит нажатой, а с
    // удержанием фокуса остаётся такой ещё stickyFocusHideDelayMs после ухода пальца.
    override fun dispatchHoverEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_HOVER_ENTER, MotionEvent.ACTION_HOVER_MOVE -> track(keyViewAt(event.x, event.y))
            MotionEvent.ACTION_HOVER_EXIT -> track(null)
        }
        return super.dispatchHoverEvent(event)
    }

    private companion object {
        const val SWIPE_MIN_DP = 60
    }
}
