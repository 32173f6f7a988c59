package com.zaldevel.keyboard.settings

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.zaldevel.keyboard.ime.SettingsStore

/**
 * Базовый класс для экранов настроек: если включена соответствующая опция, заливает весь экран
 * выбранным цветом окна настроек и окрашивает надписи выбранным цветом текста. Применение
 * происходит один раз в [onPostCreate], когда содержимое экрана уже создано.
 */
abstract class ColorableSettingsActivity : AppCompatActivity() {
    /**
     * This runs after the subclass's onCreate has called setContentView, so the content tree
     * exists. Views added later, such as rows rebuilt in onResume, are not recoloured.
     */
    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        if (!SettingsStore.isSettingsWindowColorEnabled(this)) return

        val backgroundColor = SettingsStore.getSettingsWindowColor(this).colorInt
        val textColor = SettingsStore.getFontColor(this).colorInt
        val root = findViewById<View>(android.R.id.content) ?: return
        root.setBackgroundColor(backgroundColor)
        paint(textColor, root)
    }

    /**
     * Recursive walk over the tree. Button and EditText extend TextView, so they take the text
     * colour as well.
     */
    private fun paint(color: Int, view: View) {
        if (view is TextView) view.setTextColor(color)
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) paint(color, view.getChildAt(i))
        }
    }
}
