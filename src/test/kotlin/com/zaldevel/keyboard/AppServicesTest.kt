package com.zaldevel.keyboard

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.widget.Button
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.settings.AdditionalSettingsActivity
import com.zaldevel.keyboard.settings.BackupSettingsActivity
import com.zaldevel.keyboard.settings.SettingsActivity
import com.zaldevel.keyboard.testutil.ImeHarness
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AppServicesTest {
    private val app = RuntimeEnvironment.getApplication()

    @After fun loggingBackOn() = ActionLog.setLoggingEnabled(true)

    /** What the [n]-th file inserted into MediaStore Downloads through [resolver] receives. */
    private fun downloads(resolver: ContentResolver, n: Int) = ByteArrayOutputStream().also {
        shadowOf(resolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "$n"), it)
    }

    private fun insertedName() =
        shadowOf(app.contentResolver).insertStatements.last().contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)

    @Test
    fun createLogWritesLoggedEventsButNotClearedOrOnesLoggedWhileOff() {
        ActionLog.clear()
        ImeHarness()
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun log(n: Int) = downloads(activity.contentResolver, n).also {
            activity.findViewById<Button>(R.id.createLogButton).performClick()
        }.toString("UTF-8")
        val first = log(1)
        assertTrue(first.contains("0.53.0") && first.contains("onCreateInputView"))
        assertEquals("Лог сохранён в папку Загрузки", ShadowToast.getTextOfLatestToast())
        assertTrue(insertedName().endsWith(".txt"))

        ActionLog.clear()
        assertFalse(log(2).contains("onCreateInputView"))
        // The service takes the stored "logging disabled" flag when it starts.
        SettingsStore.setLoggingDisabled(app, true)
        ActionLog.setLoggingEnabled(true)
        ImeHarness()
        assertFalse(log(3).contains("onCreateInputView"))
    }

    @Test
    fun backupRestoresChangedSettingsAndRefusesOtherFiles() {
        SettingsStore.setSoundVolumePercent(app, 40)
        SettingsStore.setStickyFocusTimeoutMs(app, 3000L)
        val activity = Robolectric.buildActivity(BackupSettingsActivity::class.java).setup().get()
        val backup = downloads(activity.contentResolver, 1)
        activity.findViewById<Button>(R.id.createBackupButton).performClick()
        assertEquals("Резервная копия сохранена в папку Загрузки", ShadowToast.getTextOfLatestToast())
        SettingsStore.setSoundVolumePercent(app, 90)
        SettingsStore.setStickyFocusTimeoutMs(app, 5000L)

        fun restore(bytes: ByteArray) {
            val uri = Uri.parse("content://picked/${bytes.size}")
            shadowOf(activity.contentResolver).registerInputStream(uri, bytes.inputStream())
            activity.findViewById<Button>(R.id.restoreBackupButton).performClick()
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(uri))
        }
        restore(backup.toByteArray())
        assertEquals("Настройки восстановлены", ShadowToast.getTextOfLatestToast())
        assertEquals(40, SettingsStore.getSoundVolumePercent(app))
        assertEquals(3000L, SettingsStore.getStickyFocusTimeoutMs(app))

        SettingsStore.setSoundVolumePercent(app, 70)
        restore("{\"settings\": {}}".toByteArray())
        assertEquals("Файл повреждён или не является резервной копией этой клавиатуры", ShadowToast.getTextOfLatestToast())
        assertEquals(70, SettingsStore.getSoundVolumePercent(app))
    }

    @Test
    fun podcastButtonSavesFileIntoDownloadsOrReportsError() {
        val mp3 = byteArrayOf(73, 68, 51, 4, 0)
        DiskStandIn().use { disk ->
            disk.files = mapOf("создание api гигачат.mp3" to mp3)
            YandexFileDownloader.apiUrl = "${disk.base}/api"
            val saved = downloads(app.contentResolver, 1)
            val activity = Robolectric.buildActivity(AdditionalSettingsActivity::class.java).setup().get()
            val button = activity.findViewById<Button>(R.id.gigachatPodcastButton)
            button.performClick()
            assertFalse(button.isEnabled)
            await { ShadowToast.getTextOfLatestToast() == "Подкаст сохранён в папку Загрузки" }
            assertArrayEquals(mp3, saved.toByteArray())
            assertEquals("создание api гигачат.mp3", insertedName())
            assertTrue(button.isEnabled)

            activity.findViewById<Button>(R.id.grokPodcastButton).performClick()
            await { ShadowToast.getTextOfLatestToast().startsWith("Ошибка загрузки: ") }
            assertTrue(ShadowToast.getTextOfLatestToast().contains("создание api grok.mp3"))
        }
    }
}
