package com.zaldevel.keyboard

import android.widget.TextView
import com.zaldevel.keyboard.testutil.ImeHarness
import com.zaldevel.keyboard.update.UpdateChecker
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The program's start in its host, Robolectric: the keyboard service types a word, and the launcher opens. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun keyboardTypesAWordAndTheLauncherOpens() {
        val ime = ImeHarness()
        listOf("заглавная П", "р", "и", "в", "е", "т").forEach { ime.tap(it) }
        assertEquals("Привет", ime.text)
        println("Keyboard service started; typed with its keys: ${ime.text}")

        // The launcher's automatic update check goes to this machine, not to the internet.
        UpdateChecker.diskApiUrl = "http://127.0.0.1:9/"
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val title = main.findViewById<TextView>(R.id.titleText).text
        assertEquals(main.getString(R.string.main_welcome_title), title.toString())
        println("MainActivity opened: $title")
    }

    @Test
    fun everyResourceThatRJavaNamesHasItsNumber() {
        val resources = RuntimeEnvironment.getApplication().resources
        for (type in listOf(R.layout::class.java, R.id::class.java, R.string::class.java, R.xml::class.java,
                R.drawable::class.java, R.style::class.java)) {
            for (field in type.declaredFields.filter { !it.name.startsWith("key_") }) {
                val name = resources.getResourceEntryName(field.getInt(null)).replace('.', '_')
                assertEquals("${type.simpleName}.${field.name}", field.name, name)
            }
        }
    }
}
