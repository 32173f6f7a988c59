/*
 * Robolectric tests for key click sounds, haptics, the feedback settings screen and voice
 * recording sounds. Each test writes preferences through SettingsStore. It then drives the
 * keyboard through ImeHarness or the settings activity. Finally it reads what was played back from
 * the Robolectric shadows of SoundPool, Vibrator and MediaPlayer. KeySoundPlayer keeps its
 * SoundPool in static state, so it is released before every test. The played helper reaches that
 * private pool by reflection and lists playbacks keyed by file path.
 */
package com.zaldevel.keyboard.sound

import android.media.SoundPool
import android.os.Vibrator
import android.widget.Button
import android.widget.Spinner
import com.zaldevel.keyboard.R
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.settings.FeedbackSettingsActivity
import com.zaldevel.keyboard.testutil.ImeHarness
import com.zaldevel.keyboard.voice.VoiceFeedback
import java.io.File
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
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class SoundTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * The sound pool is static, so without this release one test's playbacks would still show in
     * the next test.
     */
    @Before
    fun freshPlayer() = KeySoundPlayer.release()

    /** Volumes at which the shipped file [name] was played so far. */
    private fun played(name: String): List<Float> {
        // get(null) reads a static field, so this is the one pool every KeySoundPlayer call
        // shares.
        val pool = KeySoundPlayer::class.java.getDeclaredField("pool").apply { isAccessible = true }.get(null) as SoundPool
        // Shipped sounds are looked up under cacheDir/sounds. The left volume serves as the played
        // volume: a 40 % setting shows up as 0.4f.
        return shadowOf(pool).getPathPlaybacks(File(app.cacheDir, "sounds/$name").path).map { it.leftVolume }
    }

    @Test
    fun eachKeyPlaysItsCategorySoundAtTheSetVolume() {
        SettingsStore.setSoundVolumePercent(app, 40)
        SettingsStore.setKeySound(app, KeySoundCategory.ENTER, "sound_7.ogg")
        val h = ImeHarness()
        // The letter key is found by a description ending in "ф", ignoring case, rather than by an
        // exact description.
        h.tap(h.descriptions().first { it.endsWith("ф", ignoreCase = true) })
        h.tap("ввод")
        h.tap("удалить")
        h.tap("пробел")
        // The expected sounds are the letters default (sound_5), the ENTER sound set above
        // (sound_7), delete (sound_10) and space (sound_4). Each is played exactly once at 0.4.
        for (name in listOf("sound_5.ogg", "sound_7.ogg", "sound_10.ogg", "sound_4.ogg")) assertEquals(name, listOf(0.4f), played(name))

        // Setting OTHER to null silences the space key, so its playback list still holds the
        // single earlier entry.
        SettingsStore.setKeySound(app, KeySoundCategory.OTHER, null)
        h.tap("пробел")
        assertEquals(listOf(0.4f), played("sound_4.ogg"))
    }

    @Test
    fun hapticsFollowTheSwitchAndStrength() {
        val vibrator = shadowOf(app.getSystemService(Vibrator::class.java))
        val h = ImeHarness()
        h.tap("пробел")
        // Haptics are off by default, so a tap adds no vibration time.
        assertEquals(0L, vibrator.milliseconds)

        SettingsStore.setHapticFeedbackEnabled(app, true)
        SettingsStore.setHapticStrength(app, HapticStrength.STRONG)
        h.tap("пробел")
        // With haptics on, one tap vibrates for exactly the STRONG duration.
        assertEquals(HapticStrength.STRONG.durationMs, vibrator.milliseconds)
    }

    @Test
    fun feedbackScreenListsPreviewsAndSaves() {
        SettingsStore.setSoundVolumePercent(app, 30)
        val activity = Robolectric.setupActivity(FeedbackSettingsActivity::class.java)
        val letters = activity.findViewById<Spinner>(R.id.lettersSymbolsSoundSpinner)
        val items = (0 until letters.adapter.count).map { letters.adapter.getItem(it) }
        // The expected list is "Нет" (no sound) first, then the two recording sounds, then sound_1
        // to sound_10: 13 items in all.
        assertEquals(listOf("Нет", "start.ogg", "stop.ogg") + (1..10).map { "sound_$it.ogg" }, items)
        assertEquals("sound_5.ogg", letters.selectedItem)

        // Choosing an item previews it at the 30 % volume (0.3f). Index 0 on the ENTER spinner is
        // "Нет", which saving stores as null.
        letters.setSelection(items.indexOf("sound_8.ogg"))
        activity.findViewById<Spinner>(R.id.enterSoundSpinner).setSelection(0)
        assertEquals(listOf(0.3f), played("sound_8.ogg"))

        // Saving persists both spinners and closes the screen.
        activity.findViewById<Button>(R.id.saveKeySoundsButton).performClick()
        assertEquals("sound_8.ogg", SettingsStore.getKeySound(app, KeySoundCategory.LETTERS_SYMBOLS))
        assertNull(SettingsStore.getKeySound(app, KeySoundCategory.ENTER))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun voiceFeedbackPlaysRecordingSounds() {
        // With no sound chosen, the shipped start and stop sounds play through their own players.
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each shadow player created is collected, in creation order.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        // Every data source gets default media info, so the shadow players can be prepared and
        // started.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo() }
        VoiceFeedback.playStartSound(app)
        VoiceFeedback.playStopSound(app)
        assertEquals(listOf(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.STARTED), players.map { it.state })

        // Once recording sounds are chosen, they play through the shared SoundPool at 70 % (0.7f)
        // instead of through their own players.
        SettingsStore.setRecordingSoundVolumePercent(app, 70)
        SettingsStore.setRecordingStartSound(app, "start.ogg")
        SettingsStore.setRecordingStopSound(app, "stop.ogg")
        VoiceFeedback.playStartSound(app)
        VoiceFeedback.playStopSound(app)
        assertEquals(listOf(0.7f), played("start.ogg"))
        assertEquals(listOf(0.7f), played("stop.ogg"))
    }
}
