package com.zaldevel.keyboard

import android.app.AlertDialog
import android.content.Intent
import android.widget.Button
import com.sun.net.httpserver.HttpServer
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.settings.SettingsActivity
import com.zaldevel.keyboard.update.UpdateChecker
import java.io.File
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Local stand-in of the Yandex Disk public-resources API (/api) and of its download links (/f/N). */
class DiskStandIn : AutoCloseable {
    @Volatile var status = 200
    @Volatile var files = mapOf<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val base = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val names = files.keys.toList()
            val body = if (ex.requestURI.path == "/api") {
                val items = names.mapIndexed { i, n -> JSONObject().put("type", "file").put("name", n).put("file", "$base/f/$i") }
                JSONObject().put("_embedded", JSONObject().put("items", JSONArray(items))).toString().toByteArray()
            } else files.getValue(names[ex.requestURI.path.substringAfterLast('/').toInt()])
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    override fun close() = server.stop(0)
}

/** Runs the main looper until [done] holds, while background threads talk to the stand-in. */
fun await(done: () -> Boolean) {
    repeat(1000) {
        ShadowLooper.idleMainLooper()
        if (done()) return
        Thread.sleep(10)
    }
    throw AssertionError("timed out")
}

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val disk = DiskStandIn()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun pointAtStandIn() { UpdateChecker.diskApiUrl = "${disk.base}/api" }

    @After fun stop() = disk.close()

    private fun settingsScreen() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    @Test
    fun manualCheckOffersNewerApkDownloadsItAndStartsInstaller() {
        val apk = byteArrayOf(80, 75, 3, 4)
        disk.files = mapOf("Zaldevel_Keyboard_0.53.0.apk" to byteArrayOf(1), "Zaldevel_Keyboard_0.54.0.apk" to apk)
        val activity = settingsScreen()
        activity.findViewById<Button>(R.id.checkUpdatesButton).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() != null }
        val offer = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Доступна новая версия 0.54.0", shadowOf(offer).title.toString())
        offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { ShadowAlertDialog.getLatestAlertDialog() !== offer }
        assertArrayEquals(apk, File(activity.cacheDir, "updates/Zaldevel_Keyboard_0.54.0.apk").readBytes())

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content://com.zaldevel.keyboard.fileprovider/updates/Zaldevel_Keyboard_0.54.0.apk", install.data.toString())
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun manualCheckSaysLatestVersionOrShowsTheError() {
        disk.files = mapOf("Zaldevel_Keyboard_0.53.0.apk" to byteArrayOf(1))
        val button = settingsScreen().findViewById<Button>(R.id.checkUpdatesButton)
        button.performClick()
        await { ShadowToast.getTextOfLatestToast() == "У вас последняя версия" }
        disk.status = 500
        button.performClick()
        await { ShadowToast.getTextOfLatestToast().startsWith("Ошибка проверки: ") }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun automaticCheckRunsOnlyWhenEnabledAndThreeDaysPassed() {
        disk.files = mapOf("Zaldevel_Keyboard_0.53.0.apk" to byteArrayOf(1))
        val day = 24 * 60 * 60 * 1000L
        val stale = File(app.cacheDir, "updates/old.apk")
        // A check starts by removing stale update files, so the file tells whether one ran.
        fun launch(enabled: Boolean, daysAgo: Int): Boolean {
            stale.parentFile!!.mkdirs()
            stale.writeText("old")
            SettingsStore.setAutoCheckUpdatesEnabled(app, enabled)
            val last = System.currentTimeMillis() - daysAgo * day
            SettingsStore.setLastUpdateCheckTime(app, last)
            Robolectric.buildActivity(MainActivity::class.java).setup()
            if (stale.exists()) return false
            await { SettingsStore.getLastUpdateCheckTime(app) != last }
            return true
        }
        assertEquals(listOf(false, false, true), listOf(launch(false, 4), launch(true, 2), launch(true, 4)))
    }
}
