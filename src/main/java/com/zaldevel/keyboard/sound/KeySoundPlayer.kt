package com.zaldevel.keyboard.sound

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import java.io.File

/**
 * Plays the shipped sounds (assets/sounds) by file name through one SoundPool. SoundPool loads by
 * path, so each asset is first copied to the cache folder. Loading is asynchronous: a play that
 * comes before its sound is ready is kept and played once the load completes.
 */
object KeySoundPlayer {

    private var pool: SoundPool? = null
    private val soundIds = HashMap<String, Int>()
    private val pendingVolumes = HashMap<Int, Float>()

    /** Loads the sound ahead of its first play; null does nothing. */
    fun preload(context: Context, name: String?) {
        if (name != null) soundId(context, name)
    }

    /** Plays the sound once at [volume] (0..1); null plays nothing. */
    fun play(context: Context, name: String?, volume: Float) {
        if (name == null) return
        val id = soundId(context, name) ?: return
        // play returns 0 while the sample is still loading.
        if (pool?.play(id, volume, volume, 1, 0, 1f) == 0) pendingVolumes[id] = volume
    }

    fun release() {
        pool?.release()
        pool = null
        soundIds.clear()
        pendingVolumes.clear()
    }

    private fun soundId(context: Context, name: String): Int? {
        soundIds[name]?.let { return it }
        val soundPool = pool ?: createPool().also { pool = it }
        val id = try {
            val file = File(context.cacheDir, "${KeySoundFiles.ASSET_DIR}/$name")
            file.parentFile?.mkdirs()
            context.assets.open("${KeySoundFiles.ASSET_DIR}/$name").use { input ->
                file.outputStream().use { input.copyTo(it) }
            }
            soundPool.load(file.path, 1)
        } catch (_: Exception) {
            0
        }
        // A failed load gives 0; it is not remembered, so a later call tries again.
        if (id == 0) return null
        soundIds[name] = id
        return id
    }

    private fun createPool(): SoundPool {
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        return SoundPool.Builder().setMaxStreams(4).setAudioAttributes(attributes).build().apply {
            setOnLoadCompleteListener { soundPool, sampleId, status ->
                val volume = pendingVolumes.remove(sampleId)
                if (status == 0 && volume != null) soundPool.play(sampleId, volume, volume, 1, 0, 1f)
            }
        }
    }
}
