package com.zaldevel.keyboard.voice

import android.content.Context
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineNemoEncDecCtcModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Управляет локальным распознаванием речи (GigaAM v3 E2E CTC через sherpa-onnx):
 * скачивание модели ~215 МБ, проверка наличия, удаление, транскрипция буфера аудио
 * и освобождение нативных ресурсов.
 *
 * Инференс идёт на CPU (provider "cpu").
 *
 * Файлы модели сначала ищутся в публичной папке Яндекс Диска: прямые ссылки
 * разрешаются во время выполнения через публичный API Диска. Если это не удалось,
 * модель скачивается с зеркал HuggingFace.
 */
object GigaAmModelManager {

    const val MODEL_FILE = "model.int8.onnx"
    const val TOKENS_FILE = "tokens.txt"

    /** Публичная папка Яндекс Диска с моделью GigaAM v3. */
    private const val PUBLIC_FOLDER_URL = "https://disk.yandex.ru/d/EXAMPLE_FOLDER_KEY"

    /** Ориентировочный размер модели для показа пользователю. */
    const val SIZE_LABEL = "~215 МБ"

    /** Минимум ожидаемых байт у model.int8.onnx. */
    private const val MODEL_MIN_VALID_BYTES = 150_000_000L

    /** Минимум ожидаемых байт у tokens.txt. */
    private const val TOKENS_MIN_VALID_BYTES = 50L

    /**
     * ~1 с тишины (16 000 сэмплов при 16 кГц), дописанной в конец буфера перед
     * распознаванием, чтобы модель услышала спокойный конец записи.
     */
    private const val TRAILING_SILENCE_SAMPLES = 16_000

    private fun modelDir(context: Context): File {
        // Модель живёт во внешнем каталоге приложения (Android/data/…/files/models),
        // а если он недоступен — во внутреннем filesDir.
        return File(File(context.getExternalFilesDir("models") ?: context.filesDir, ""), "gigaam-v3")
            .apply { mkdirs() }
    }

    private fun modelFile(context: Context) = File(modelDir(context), MODEL_FILE)
    private fun tokensFile(context: Context) = File(modelDir(context), TOKENS_FILE)

    /**
     * The size floors reject truncated files; .part files are never checked.
     */
    fun isModelDownloaded(context: Context): Boolean {
        val m = modelFile(context); val t = tokensFile(context)
        return m.exists() && m.length() >= MODEL_MIN_VALID_BYTES &&
            t.exists() && t.length() >= TOKENS_MIN_VALID_BYTES
    }

    fun deleteModel(context: Context): Boolean {
        // The recognizer is released first so native code no longer holds the model file.
        release(); var ok = true
        // В т.ч. осиротевшие .part — они могли остаться от прерванного скачивания.
        listOf(
            modelFile(context), tokensFile(context),
            File(modelDir(context), "$MODEL_FILE.part"), File(modelDir(context), "$TOKENS_FILE.part")
        ).forEach { if (it.exists() && !it.delete()) ok = false }
        // Missing files count as success. The result is false only if an existing file could not
        // be deleted.
        return ok
    }

    // Зеркала HuggingFace, к которым обращаемся, если Яндекс Диск не сработал.
    private val HF_HOSTS = listOf("https://huggingface.co", "https://hf-mirror.com")
    private const val HF_REPO = "nocmt/GigaAM-v3-E2E-CTC-int8-ONNX"

    /**
     * Разрешает прямые ссылки на скачивание model.int8.onnx и tokens.txt из
     * публичной папки Яндекс Диска через API-эндпоинт public/resources.
     */
    private fun resolveYandexUrls(): Map<String, String> {
        // The folder URL itself is the public_key, URL-encoded. Only the first 100 entries are
        // listed.
        val apiUrl = "https://cloud-api.yandex.net/v1/disk/public/resources?public_key=" +
            URLEncoder.encode(PUBLIC_FOLDER_URL, "UTF-8") + "&limit=100"
        val items = (URL(apiUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000; readTimeout = 15_000
        }.inputStream.bufferedReader().use { it.readText() }
            .let { JSONObject(it).getJSONObject("_embedded").getJSONArray("items") }
        val out = mutableMapOf<String, String>()
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            val name = item.optString("name")
            // Folders and files with other names are skipped, as are entries without a "file"
            // link.
            if (item.optString("type") != "file") continue
            if (name == MODEL_FILE || name == TOKENS_FILE) {
                item.optString("file").takeIf { it.isNotEmpty() }?.let { out[name] = it }
            }
        }
        return out
    }

    /**
     * This returns at once, and the work runs on its own thread. onProgress and onComplete are
     * posted to the main looper.
     */
    fun download(context: Context, onProgress: (Int) -> Unit, onComplete: (Boolean, String?) -> Unit) {
        Thread {
            val errors = StringBuilder()
            fun log(msg: String) { errors.append(msg).append("\n") }
            // 1) Яндекс Диск — оба файла по отдельности.
            try {
                val urls = resolveYandexUrls()
                val tokUrl = urls[TOKENS_FILE]; val modUrl = urls[MODEL_FILE]
                // Both links must resolve. Otherwise the whole set comes from HuggingFace, so
                // files from different sources are never mixed.
                if (tokUrl != null && modUrl != null) {
                    // Tokens go first with a no-op callback, so the progress bar tracks only the
                    // large model file.
                    downloadFile(tokUrl, tokensFile(context), TOKENS_MIN_VALID_BYTES) { }
                    downloadFile(modUrl, modelFile(context), MODEL_MIN_VALID_BYTES, onProgress)
                    postComplete(onComplete, true, null)
                    // Leaves the thread so the HuggingFace fallback is skipped.
                    return@Thread
                }
                log("Яндекс.Диск: файлы не найдены в папке")
            } catch (e: Exception) { log("Яндекс.Диск: ${e.message}") }
            // 2) Зеркала HuggingFace.
            for (host in HF_HOSTS) {
                try {
                    downloadFile("$host/$HF_REPO/resolve/main/$TOKENS_FILE",
                        tokensFile(context), TOKENS_MIN_VALID_BYTES) { }
                    downloadFile("$host/$HF_REPO/resolve/main/$MODEL_FILE",
                        modelFile(context), MODEL_MIN_VALID_BYTES, onProgress)
                    postComplete(onComplete, true, null)
                    return@Thread
                } catch (e: Exception) { log("${host.removePrefix("https://")}: ${e.message}") }
            }
            // Reached only after every source failed. The text holds one error line per attempt.
            postComplete(onComplete, false, errors.toString().trim())
        }.start()
    }

    private fun downloadFile(url: String, target: File, minBytes: Long, onProgress: (Int) -> Unit) {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000; conn.readTimeout = 30_000; conn.instanceFollowRedirects = true
        conn.connect()
        if (conn.responseCode !in 200..299) throw RuntimeException("HTTP ${conn.responseCode}").also { conn.disconnect() }
        val total = conn.contentLengthLong
        val tmp = File(target.parentFile, "${target.name}.part")
        conn.inputStream.use { inp ->
            tmp.outputStream().use { out ->
                val buf = ByteArray(65_536); var read: Int; var downloaded = 0L; var last = -1
                while (inp.read(buf).also { read = it } != -1) {
                    out.write(buf, 0, read); downloaded += read
                    // A server that sends no length gives -1, so no progress is reported. With 215
                    // 000 000 total and 2 150 000 read, pct is 1. A post happens only when pct
                    // changes, so at most about 101 posts.
                    if (total > 0) {
                        val pct = (downloaded * 100 / total).toInt()
                        if (pct != last) { last = pct; android.os.Handler(android.os.Looper.getMainLooper()).post { onProgress(pct) } }
                    }
                }
            }
        }
        // Only a minimum size is checked. A short file is discarded here so it never replaces a
        // good target.
        if (tmp.length() < minBytes) { tmp.delete(); throw RuntimeException("файл повреждён или неполный") }
        // The old target is deleted first because File.renameTo does not reliably overwrite. If
        // the rename then fails, no model remains and isModelDownloaded returns false.
        target.delete(); if (!tmp.renameTo(target)) throw RuntimeException("не удалось сохранить файл")
    }

    /**
     * Транскрибирует 16 кГц моно PCM (значения сэмплов PCM16 little-endian).
     */
    fun transcribe(context: Context, pcm16: ByteArray): String {
        // An odd trailing byte is dropped, since two bytes make one sample. Example: bytes 0x00,
        // 0x80 give -32768, which becomes -1.0f.
        val origin = pcm16.size / 2
        val samples = FloatArray(origin + TRAILING_SILENCE_SAMPLES)
        for (i in 0 until origin) {
            val lo = pcm16[2 * i].toInt() and 0xff
            val hi = pcm16[2 * i + 1].toInt()
            val s = (hi shl 8) or lo
            samples[i] = s.toShort().toFloat() / 32768f
        }
        // массив по умолчанию нулевой = тишина, так что хвост уже на месте

        synchronized(lock) {
            // The recognizer is built once, on first use, and reused. After release(), the next
            // call builds it again.
            if (recognizer == null) {
                val gigaam = OfflineNemoEncDecCtcModelConfig(model = modelFile(context).absolutePath)
                val modelConfig = OfflineModelConfig(
                    tokens = tokensFile(context).absolutePath,
                    numThreads = Runtime.getRuntime().availableProcessors().coerceIn(2, 4),
                    debug = false,
                    provider = "cpu",
                    nemo = gigaam,
                )
                val recognizerConfig = OfflineRecognizerConfig(
                    featConfig = FeatureConfig(sampleRate = 16_000, featureDim = 80),
                    modelConfig = modelConfig,
                )
                recognizer = OfflineRecognizer(config = recognizerConfig)
            }
            val r = recognizer!!
            val stream = r.createStream()
            try {
                stream.acceptWaveform(samples, sampleRate = 16_000)
                r.decode(stream)
                val text = r.getResult(stream).text
                return ensureFinalPunctuation(text)
            } finally {
                // The native stream is freed even when decoding throws.
                stream.release()
            }
        }
    }

    /**
     * Убирает пробелы в конце распознанной строки и дописывает точку, если
     * текст заканчивается буквой или цифрой.
     */
    private fun ensureFinalPunctuation(text: String): String {
        val trimmed = text.trimEnd()
        // Empty or all-blank text comes back as an empty string without a period.
        val last = trimmed.lastOrNull() ?: return trimmed
        return if (last.isLetterOrDigit()) "$trimmed." else trimmed
    }

    fun release() {
        synchronized(lock) {
            // Native errors are ignored so the reference is always cleared.
            try { recognizer?.release() } catch (_: Throwable) { }
            recognizer = null
        }
    }

    private fun postComplete(onComplete: (Boolean, String?) -> Unit, success: Boolean, error: String?) {
        android.os.Handler(android.os.Looper.getMainLooper()).post { onComplete(success, error) }
    }

    /**
     * This guards recognizer for both transcribe and release.
     */
    private val lock = Any()
    private var recognizer: OfflineRecognizer? = null
}
