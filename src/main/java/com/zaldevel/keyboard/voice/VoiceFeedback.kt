/*
 * Plays audio and vibration cues for voice recording. The start and stop sounds use a sound chosen
 * in SettingsStore, played through KeySoundPlayer at the stored volume. If no sound is chosen,
 * they fall back to bundled ogg assets played by a one-shot MediaPlayer. The insertion cue reuses
 * the stop path behind its own setting. Vibrations are played once through the system Vibrator.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.zaldevel.keyboard.ime.SettingsStore
import com.zaldevel.keyboard.sound.KeySoundPlayer

object VoiceFeedback {

    fun playStartSound(context: Context) {
        // The stored percentage is scaled for the players, e.g. 50 becomes 0.5f.
        val volume = SettingsStore.getRecordingSoundVolumePercent(context) / 100f
        val sound = SettingsStore.getRecordingStartSound(context)
        if (sound != null) {
            KeySoundPlayer.play(context, sound, volume)
        } else {
            playLegacyAssetSound(context, "start.ogg", volume)
        }
    }

    fun playStopSound(context: Context) {
        val volume = SettingsStore.getRecordingSoundVolumePercent(context) / 100f
        val sound = SettingsStore.getRecordingStopSound(context)
        if (sound != null) {
            KeySoundPlayer.play(context, sound, volume)
        } else {
            playLegacyAssetSound(context, "stop.ogg", volume)
        }
    }

    /** Insertion sound (separate toggle in settings); reuses the stop sound. */
    fun playInsertionSound(context: Context) {
        if (!SettingsStore.isInsertionSoundEnabled(context)) return
        playStopSound(context)
    }

    fun vibrateStart(context: Context) {
        // Waveform timings alternate off and on in milliseconds: no delay, then one 40 ms buzz.
        vibrate(context, longArrayOf(0, 40))
    }

    fun vibrateStop(context: Context) {
        // Two 40 ms buzzes separated by a 70 ms pause.
        vibrate(context, longArrayOf(0, 40, 70, 40))
    }

    private fun playLegacyAssetSound(context: Context, assetName: String, volume: Float) {
        // At zero volume no MediaPlayer is created at all.
        if (volume <= 0f) return
        // A missing asset or a failed prepare is swallowed, so the cue is simply silent.
        try {
            val afd = context.assets.openFd("sounds/$assetName")
            val player = MediaPlayer()
            player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            afd.close()
            player.setVolume(volume, volume)
            // Each player releases itself when playback ends. Returning true from the error
            // listener marks the error as handled, so the completion listener does not also fire.
            player.setOnCompletionListener { it.release() }
            player.setOnErrorListener { mp, _, _ ->
                mp.release()
                true
            }
            player.prepare()
            player.start()
        } catch (_: Exception) {
        }
    }

    private fun vibrate(context: Context, pattern: LongArray) {
        // Returns quietly when no vibrator service is available.
        val vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A repeat index of -1 plays the pattern once; API 26+ uses VibrationEffect.
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, -1))
        } else {
            @Suppress("DEPRECATION")
            vibrator.vibrate(pattern, -1)
        }
    }
}
