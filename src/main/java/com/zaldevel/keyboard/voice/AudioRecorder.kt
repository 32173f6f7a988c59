package com.zaldevel.keyboard.voice

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import java.io.ByteArrayOutputStream
import kotlin.math.abs

/**
 * Запись с микрофона в 16 кГц моно PCM16 little-endian (форма, которую принимают WavUtils и
 * офлайн-распознаватели). stop() завершает запись и отдаёт байты, cancel() — выбрасывает их.
 *
 * С заданным временем тишины уровень звука отслеживается по прочитанным сэмплам: после звука
 * silenceMs тишины вызывают onAutoStop(true), а если за silenceMs звука не было вовсе —
 * onAutoStop(false). Чтение на этом заканчивается; колбэк приходит в главный поток.
 */
class AudioRecorder {

    private var record: AudioRecord? = null
    private var thread: Thread? = null
    private val pcm = ByteArrayOutputStream()
    @Volatile private var running = false

    fun start() = begin(0, null)

    fun start(silenceMs: Int, onAutoStop: (hasIncidentalSound: Boolean) -> Unit) = begin(silenceMs, onAutoStop)

    private fun begin(silenceMs: Int, onAutoStop: ((Boolean) -> Unit)?) {
        cancel()
        val minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
        val rec = AudioRecord(
            MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT, maxOf(minBuffer, CHUNK_BYTES * 4)
        )
        record = rec
        synchronized(pcm) { pcm.reset() }
        rec.startRecording()
        running = true
        // Silence is counted in samples, so 16 samples make one millisecond at 16 kHz.
        val silenceSamples = silenceMs.toLong() * SAMPLE_RATE / 1000
        thread = Thread {
            val chunk = ByteArray(CHUNK_BYTES)
            var heardSound = false
            var quietSamples = 0L
            while (running) {
                val read = rec.read(chunk, 0, chunk.size)
                if (read <= 0) continue
                synchronized(pcm) { pcm.write(chunk, 0, read) }
                if (onAutoStop == null || silenceSamples <= 0) continue
                if (meanLevel(chunk, read) >= SOUND_LEVEL) {
                    heardSound = true
                    quietSamples = 0
                } else {
                    quietSamples += read / 2
                }
                if (quietSamples >= silenceSamples) {
                    val hasSound = heardSound
                    Handler(Looper.getMainLooper()).post { if (record === rec) onAutoStop(hasSound) }
                    break
                }
            }
        }.apply { start() }
    }

    fun stop(): ByteArray {
        finish()
        return synchronized(pcm) { pcm.toByteArray().also { pcm.reset() } }
    }

    fun cancel() {
        finish()
        synchronized(pcm) { pcm.reset() }
    }

    private fun finish() {
        running = false
        val rec = record ?: return
        record = null
        try { rec.stop() } catch (_: IllegalStateException) { }
        thread?.join(1000)
        thread = null
        rec.release()
    }

    /** Средняя абсолютная амплитуда сэмплов PCM16 little-endian в первых [length] байтах. */
    private fun meanLevel(bytes: ByteArray, length: Int): Int {
        val samples = length / 2
        if (samples == 0) return 0
        var sum = 0L
        for (i in 0 until samples) {
            val s = (bytes[2 * i + 1].toInt() shl 8) or (bytes[2 * i].toInt() and 0xff)
            sum += abs(s)
        }
        return (sum / samples).toInt()
    }

    companion object {
        private const val SAMPLE_RATE = 16_000
        /** 20 мс звука: 320 сэмплов по 2 байта. */
        private const val CHUNK_BYTES = 640
        /** Средний уровень, начиная с которого отрывок считается звуком, а не тишиной (около −36 дБ). */
        private const val SOUND_LEVEL = 500
    }
}
