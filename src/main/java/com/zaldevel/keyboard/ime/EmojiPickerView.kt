/*
 * Builds the emoji picker panel: a top bar of four buttons above a scrolling column whose content
 * is thrown away and rebuilt whenever the mode changes. Three modes share the mode and
 * currentCategory fields: favorites shows stored favorite emoji, the category list shows one
 * button per category, and the category grid shows one category's emoji six per row. Taps on emoji
 * and on the keyboard and search buttons go straight to the listener, while long presses open a
 * dialog that adds or removes a favorite in SettingsStore and redraws. Content text color is
 * recomputed on each rebuild, but the panel background and top-bar text only change through
 * refreshBackgroundColor.
 */
package com.zaldevel.keyboard.ime

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.inputmethodservice.InputMethodService
import android.util.TypedValue
import android.view.Gravity
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.ContextCompat

/**
 * The constructor requires a listener, so the view cannot be inflated from XML; the lint check for
 * the standard view constructors is suppressed.
 */
@SuppressLint("ViewConstructor")
class EmojiPickerView(
    context: Context,
    private val listener: EmojiPickerListener,
) : FrameLayout(context) {
    /**
     * Only CATEGORY_GRID uses currentCategory; if that is null, rebuildContent leaves the content
     * empty.
     */
    private enum class Mode { FAVORITES, CATEGORY_LIST, CATEGORY_GRID }

    private val contentContainer: LinearLayout
    private val favoritesButton: Button
    private val categoriesButton: Button
    private val backButton: Button
    private val searchButton: Button

    /**
     * Changed only through setMode, so every change is followed by a rebuild.
     */
    private var mode: Mode = Mode.FAVORITES
    /**
     * Cleared on every setMode call made without a category, so leaving a grid forgets which
     * category was open.
     */
    private var currentCategory: EmojiCategory? = null

    init {
        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            )
        }
        // Background is read once here; later setting changes need refreshBackgroundColor.
        setBackgroundColor(SettingsStore.getEmojiBackgroundColor(context).colorInt)

        val topBar = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
        }

        favoritesButton = styledButton("Избранные")
        categoriesButton = styledButton("Категории")
        backButton = styledButton("Клавиатура")
        searchButton = styledButton("Поиск")

        topBar.addView(favoritesButton)
        topBar.addView(categoriesButton)
        topBar.addView(backButton)
        topBar.addView(searchButton)
        root.addView(topBar)

        // Zero height with weight 1 gives the scroll view all height left under the top bar, so
        // long emoji lists scroll instead of pushing the bar off screen.
        val scroll = ScrollView(context).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                0,
                1f,
            )
        }
        contentContainer = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
        }
        scroll.addView(contentContainer)
        root.addView(scroll)

        addView(root)

        favoritesButton.setOnClickListener { setMode(Mode.FAVORITES) }
        categoriesButton.setOnClickListener { setMode(Mode.CATEGORY_LIST) }
        backButton.setOnClickListener { listener.onBackToKeyboardRequested() }
        searchButton.setOnClickListener { listener.onEmojiSearchRequested() }

        // Must follow the assignment of contentContainer, which rebuildContent clears and fills;
        // this draws the first favorites page.
        setMode(Mode.FAVORITES)
    }

    /**
     * Posting defers the focus request to a later pass of the UI thread, after the rebuild; the
     * explicit focus event lets accessibility services announce the favorites button.
     */
    fun resetToFavoritesWithFocus() {
        setMode(Mode.FAVORITES)
        post {
            favoritesButton.requestFocus()
            favoritesButton.sendAccessibilityEvent(android.view.accessibility.AccessibilityEvent.TYPE_VIEW_FOCUSED)
        }
    }

    /**
     * Applies the stored color to the panel, the four top-bar buttons and, through rebuildContent,
     * every content view.
     */
    fun refreshBackgroundColor() {
        setBackgroundColor(SettingsStore.getEmojiBackgroundColor(context).colorInt)
        val textColor = currentTextColor()
        favoritesButton.setTextColor(textColor)
        categoriesButton.setTextColor(textColor)
        backButton.setTextColor(textColor)
        searchButton.setTextColor(textColor)
        rebuildContent()
    }

    /**
     * For example WHITE gives black text, while BLACK, DARK_BLUE and GREEN give white text.
     */
    private fun currentTextColor(): Int =
        if (SettingsStore.getEmojiBackgroundColor(context) == EmojiBackgroundOption.WHITE)
            Color.BLACK else Color.WHITE

    /**
     * Uses the theme's selectableItemBackground for touch feedback when the attribute resolves to
     * a resource, otherwise a transparent background.
     */
    private fun styledButton(text: String): Button = Button(context).apply {
        this.text = text
        val outValue = TypedValue()
        val resolved = context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
        if (resolved && outValue.resourceId != 0) {
            background = ContextCompat.getDrawable(context, outValue.resourceId)
        } else {
            setBackgroundColor(Color.TRANSPARENT)
        }
        setTextColor(currentTextColor())
    }

    /**
     * The default null category means every switch other than opening a grid clears
     * currentCategory.
     */
    private fun setMode(newMode: Mode, category: EmojiCategory? = null) {
        mode = newMode
        currentCategory = category
        rebuildContent()
    }

    private fun rebuildContent() {
        // Old buttons and their listeners are dropped before the new page is built.
        contentContainer.removeAllViews()
        val textColor = currentTextColor()

        when (mode) {
            Mode.FAVORITES -> {
                // Favorites appear in stored order; EmojiData.labelFor supplies the label used as
                // each button's content description.
                val favorites = SettingsStore.getFavoriteEmoji(context)
                if (favorites.isEmpty()) {
                    contentContainer.addView(TextView(context).apply {
                        text = "Пока нет избранных смайликов. Чтобы добавить — нажмите на смайлик в категориях с удержанием."
                        setTextColor(textColor)
                        setPadding(24, 24, 24, 24)
                    })
                } else {
                    // Marking this as the favorites grid makes a long press offer removal instead
                    // of adding.
                    addEmojiRows(
                        favorites.map { Pair(it, EmojiData.labelFor(it)) },
                        isFavoritesGrid = true,
                    )
                }
            }
            Mode.CATEGORY_LIST -> {
                // One full-width button per category; tapping it opens that category's grid.
                for (category in EmojiCategory.entries) {
                    val button = styledButton(category.label).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT,
                        )
                        setOnClickListener { setMode(Mode.CATEGORY_GRID, category) }
                    }
                    contentContainer.addView(button)
                }
            }
            Mode.CATEGORY_GRID -> {
                // A grid with no category shows nothing rather than failing.
                val category = currentCategory ?: return
                val caption = TextView(context).apply {
                    text = category.label
                    textSize = 16f
                    setTextColor(textColor)
                    setPadding(24, 16, 24, 8)
                }
                contentContainer.addView(caption)
                // A category missing from EmojiData.byCategory gives an empty grid under its
                // caption.
                addEmojiRows(
                    (EmojiData.byCategory[category] ?: emptyList()),
                    isFavoritesGrid = false,
                )
            }
        }
    }

    /**
     * Lays items out in rows of six, for example 14 items give rows of 6, 6 and 2; an empty list
     * adds no rows.
     */
    private fun addEmojiRows(items: List<Pair<String, String>>, isFavoritesGrid: Boolean) {
        val columns = 6
        var i = 0
        while (i < items.size) {
            val row = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
            }
            var colCount = 0
            // Ends the row at six buttons or at the end of the list; i carries over so the next
            // row starts where this one stopped.
            while (colCount < columns && i < items.size) {
                val (emoji, label) = items[i]
                // The first pair value is the button text; the second becomes the content
                // description for screen readers.
                val button = styledButton(emoji).apply {
                    textSize = 24f
                    gravity = Gravity.CENTER
                    contentDescription = label
                    layoutParams = LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                    )
                    setOnClickListener { listener.onEmojiSelected(emoji) }
                    // Returning true consumes the long press, so no click and no emoji selection
                    // follows it.
                    setOnLongClickListener {
                        if (isFavoritesGrid) {
                            showRemoveFromFavoritesDialog(emoji, label)
                        } else {
                            showAddToFavoritesDialog(emoji, label)
                        }
                        true
                    }
                }
                row.addView(button)
                i++
                colCount++
            }
            contentContainer.addView(row)
        }
    }

    private fun showAddToFavoritesDialog(emoji: String, label: String) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(label)
            .setItems(arrayOf("Добавить в избранное")) { _, _ ->
                SettingsStore.addFavoriteEmoji(context, emoji)
                // Redraws only if the favorites page is showing when the item is chosen; a
                // category grid's content does not change.
                if (mode == Mode.FAVORITES) rebuildContent()
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(dialog)
    }

    private fun showRemoveFromFavoritesDialog(emoji: String, label: String) {
        val dialog = AlertDialog.Builder(context)
            .setTitle(label)
            .setItems(arrayOf("Удалить")) { _, _ ->
                SettingsStore.removeFavoriteEmoji(context, emoji)
                // Always redraws, since the dialog comes from the favorites grid whose contents
                // just changed.
                rebuildContent()
            }
            .setNegativeButton("Отмена", null)
            .create()
        showAsAttachedDialog(dialog)
    }

    // Привязывает диалог к токену окна клавиатуры, если он доступен.
    private fun showAsAttachedDialog(dialog: AlertDialog) {
        // Yields null unless the view's context is an InputMethodService whose window has an
        // attached decor view; then the dialog keeps its default window settings.
        val token = (context as? InputMethodService)?.window?.window?.decorView?.windowToken
        if (token != null) {
            dialog.window?.let { window ->
                val params = window.attributes
                params.token = token
                // The attached-dialog type with the keyboard window's token places the dialog over
                // the keyboard window.
                params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG
                // Attributes are written back before show so the window is created with them.
                window.attributes = params
            }
        }
        dialog.show()
    }
}
