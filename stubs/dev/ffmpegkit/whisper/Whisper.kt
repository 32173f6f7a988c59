// Stand-in for the whisper-android library (dev.ffmpegkit.whisper), which no registry here serves:
// only the members WhisperModelManager calls. It hands the work on to whisper.cpp through the
// served io.github.givimad:whisper-jni binding. The README names it.

package dev.ffmpegkit.whisper

import android.content.Context
import io.github.givimad.whisperjni.WhisperFullParams
import io.github.givimad.whisperjni.WhisperJNI
import io.github.givimad.whisperjni.WhisperSamplingStrategy
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Paths

/** Текст, распознанный Whisper: сегменты, склеенные по порядку. */
class WhisperResult(val text: String)

/**
 * Офлайн-распознавание через whisper.cpp (привязка io.github.givimad:whisper-jni, нативные
 * библиотеки которой лежат в её jar).
 */
object Whisper {

    private val libraryLoaded by lazy { WhisperJNI.loadLibrary(); true }

    /** Загружает файл модели ggml; файл, который не загружается, — ошибка. */
    fun loadModel(context: Context, path: String): WhisperModel {
        check(libraryLoaded)
        val jni = WhisperJNI()
        val whisperContext = jni.init(Paths.get(path))
            ?: throw IOException("Не удалось загрузить модель Whisper: $path")
        return WhisperModel(jni, whisperContext)
    }

    /** Распознаёт 16 кГц моно WAV (PCM16) по пути [wavPath] с параметрами [config]. */
    fun transcribe(model: WhisperModel, wavPath: String, config: WhisperConfig): WhisperResult {
        val samples = readWavSamples(File(wavPath))
        val params = WhisperFullParams(WhisperSamplingStrategy.GREEDY).apply {
            language = config.language
            translate = config.translate
            nThreads = config.threads
            printTimestamps = config.printTimestamps
            nMaxTextCtx = config.maxTextContext
            initialPrompt = config.initialPrompt
        }
        val code = model.jni.full(model.context, params, samples, samples.size)
        if (code != 0) throw IOException("Whisper: ошибка распознавания (код $code)")
        val segments = model.jni.fullNSegments(model.context)
        return WhisperResult((0 until segments).joinToString("") { model.jni.fullGetSegmentText(model.context, it) }.trim())
    }

    fun releaseModel(model: WhisperModel) {
        model.jni.free(model.context)
    }

    /** Сэмплы PCM16 little-endian из блока "data" WAV-файла, приведённые к диапазону [-1, 1). */
    private fun readWavSamples(file: File): FloatArray {
        val buffer = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF header takes 12 bytes; chunks follow as a 4-byte id and a 4-byte length.
        var pos = 12
        while (pos + 8 <= buffer.limit()) {
            val id = String(ByteArray(4) { buffer.get(pos + it) }, Charsets.US_ASCII)
            val length = buffer.getInt(pos + 4)
            if (id == "data") {
                val count = minOf(length, buffer.limit() - pos - 8) / 2
                return FloatArray(count) { buffer.getShort(pos + 8 + 2 * it) / 32768f }
            }
            pos += 8 + length + (length and 1)
        }
        throw IOException("В файле ${file.name} нет звуковых данных WAV")
    }
}
