/*
 * Downloads Whisper model files to app storage, checks that they are present, and keeps at most
 * one loaded model in memory for transcription. download runs on a plain background thread: it
 * first asks the Yandex Disk public-resources API for a direct link to the file and, if that
 * fails, retries from a fixed Hugging Face URL, posting progress and the result to the main
 * thread. getOrLoadModel, transcribe, deleteModel and releaseInternal share cachedModel and
 * cachedModelOption under the object's monitor, so loading, transcribing, deleting and freeing
 * never interleave. A model must be downloaded before getOrLoadModel or transcribe can return
 * anything but null.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import dev.ffmpegkit.whisper.Whisper
import dev.ffmpegkit.whisper.WhisperConfig
import dev.ffmpegkit.whisper.WhisperModel
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Скачивание: попытка с Яндекс.Диска (API), при неудаче — прямой URL с Hugging Face.
 */
object WhisperModelManager {

    /**
     * Public folder link that resolveDirectDownloadUrl URL-encodes and sends as public_key to the
     * resources API; files are matched inside it by name.
     */
    private const val PUBLIC_FOLDER_URL = "https://disk.yandex.ru/d/PUBLIC_FOLDER_KEY"
    /** Минимум байт для проверки «модель скачана» (ggml-base.bin ~142 МБ). */
    private const val MODEL_MIN_VALID_BYTES = 50_000_000L

    /** Прямые ссылки для скачивания, если с Яндекс.Диска скачать не удалось. */
    private val OFFICIAL_FALLBACK_URLS = mapOf(
        WhisperModelOption.BASE to "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-base.bin",
        WhisperModelOption.SMALL to "https://huggingface.co/ggerganov/whisper.cpp/resolve/main/ggml-small.bin"
    )

    /**
     * Read and written only while holding this object's lock, together with cachedModelOption;
     * both are either set as a pair or both null.
     */
    private var cachedModel: WhisperModel? = null
    private var cachedModelOption: WhisperModelOption? = null

    /**
     * Falls back to internal filesDir when external storage is unavailable; mkdirs creates the
     * folder if it is missing.
     */
    private fun modelDir(context: Context): File {
        val base = context.getExternalFilesDir("models") ?: context.filesDir
        return File(base, "").apply { mkdirs() }
    }

    fun modelFile(context: Context, option: WhisperModelOption): File =
        File(modelDir(context), option.fileName)

    fun isModelDownloaded(context: Context, option: WhisperModelOption): Boolean {
        val f = modelFile(context, option)
        // The size must be strictly greater than the threshold, so a truncated or empty file
        // counts as not downloaded.
        return f.exists() && f.length() > MODEL_MIN_VALID_BYTES
    }

    /**
     * Удаляет скачанный файл модели. Если модель сейчас загружена в памяти — освобождает её.
     * @return true если файл удален или его не было
     */
    @Synchronized
    fun deleteModel(context: Context, option: WhisperModelOption): Boolean {
        // Frees the in-memory model first so a loaded model is not left pointing at a deleted
        // file.
        if (cachedModelOption == option) releaseInternal()
        val f = modelFile(context, option)
        // Short-circuit: a missing file counts as success without calling delete.
        return !f.exists() || f.delete()
    }

    /**
     * Асинхронное скачивание модели. По завершении вызывает callback в main thread.
     * Сначала пробует скачать с Яндекс.Диска по API; при неудаче — с Hugging Face (ggerganov/whisper.cpp).
     */
    fun download(
        context: Context,
        option: WhisperModelOption,
        onProgress: (Int) -> Unit,
        onComplete: (success: Boolean, error: String?) -> Unit
    ) {
        Thread {
            // Any failure of the API lookup, including network, HTTP or JSON errors, becomes null
            // and sends control to the fallback URL.
            val yandexUrl = try {
                resolveDirectDownloadUrl(option.fileName)
            } catch (e: Exception) {
                null
            }
            val pair = if (yandexUrl != null) {
                attemptDownload(context, option, yandexUrl, onProgress)
            } else null
            // A failed first attempt's error message is discarded; only the fallback result
            // reaches onComplete.
            if (pair != null && pair.first) {
                postComplete(onComplete, true, null)
                return@Thread
            }
            // Both enum options have entries, so the error on the next lines applies only to
            // options missing from the map.
            val fallbackUrl = OFFICIAL_FALLBACK_URLS[option]
            if (fallbackUrl == null) {
                postComplete(onComplete, false, "Файл ${option.fileName} не найден ни на Яндекс.Диске, ни в официальном репозитории")
                return@Thread
            }
            val result = attemptDownload(context, option, fallbackUrl, onProgress)
            postComplete(onComplete, result.first, result.second)
        }.start()
    }

    private fun attemptDownload(
        context: Context,
        option: WhisperModelOption,
        downloadUrl: String,
        onProgress: (Int) -> Unit
    ): Pair<Boolean, String?> {
        return try {
            downloadFromUrl(context, option, downloadUrl, onProgress)
        } catch (e: Exception) {
            Pair(false, e.message ?: "Ошибка загрузки модели")
        }
    }

    private fun postComplete(onComplete: (Boolean, String?) -> Unit, success: Boolean, error: String?) {
        // Runs the callback on the main looper, so UI code can use it directly.
        Handler(Looper.getMainLooper()).post { onComplete(success, error) }
    }

    private fun resolveDirectDownloadUrl(fileName: String): String? {
        val apiUrl = "https://cloud-api.yandex.net/v1/disk/public/resources" +
            "?public_key=${URLEncoder.encode(PUBLIC_FOLDER_URL, "UTF-8")}&limit=100"
        val conn = URL(apiUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        // For error statuses the stream getter throws, which download turns into a null URL.
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val json = JSONObject(body)
        // A reply without _embedded.items throws, which is also handled in download.
        val items = json.getJSONObject("_embedded").getJSONArray("items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("type") == "file" && item.optString("name") == fileName) {
                // optString yields an empty string for a missing field, which takeIf turns into
                // null.
                return item.optString("file").takeIf { it.isNotEmpty() }
            }
        }
        return null
    }

    private fun downloadFromUrl(
        context: Context,
        option: WhisperModelOption,
        downloadUrl: String,
        onProgress: (Int) -> Unit
    ): Pair<Boolean, String?> {
        val conn = URL(downloadUrl).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.instanceFollowRedirects = true
        conn.connect()
        val code = conn.responseCode
        if (code !in 200..299) {
            // Reads responseCode again, which returns the cached status, then closes the
            // connection.
            return Pair(false, "HTTP ${conn.responseCode}").also { conn.disconnect() }
        }
        // Is -1 when the server sends no length; progress is then never reported, but the download
        // still runs.
        val total = conn.contentLength.toLong()
        val out = modelFile(context, option)
        // Data goes to a .part file, so an interrupted transfer never appears under the name that
        // isModelDownloaded checks.
        val tempFile = File(out.parentFile, "${option.fileName}.part")
        var downloaded = 0L
        var lastProgressPercent = -1
        conn.inputStream.use { input ->
            FileOutputStream(tempFile).use { output ->
                val buffer = ByteArray(65536)
                var bytesRead: Int
                while (input.read(buffer).also { bytesRead = it } != -1) {
                    output.write(buffer, 0, bytesRead)
                    downloaded += bytesRead
                    if (total > 0) {
                        // For example, 71,000,000 of 142,000,000 bytes gives 50; a post happens
                        // only when the percent changes, so there are at most 101 posts.
                        val percent = (100 * downloaded / total).toInt()
                        if (percent != lastProgressPercent) {
                            lastProgressPercent = percent
                            Handler(Looper.getMainLooper()).post { onProgress(percent) }
                        }
                    }
                }
            }
        }
        // Same size threshold as isModelDownloaded; a short body such as an HTML error page is
        // discarded.
        if (tempFile.length() < MODEL_MIN_VALID_BYTES) {
            tempFile.delete()
            return Pair(false, "Загруженный файл повреждён или неполный")
        }
        // Removes the old model so the rename does not collide with it.
        if (out.exists()) out.delete()
        if (!tempFile.renameTo(out)) {
            return Pair(false, "Не удалось сохранить файл модели")
        }
        return Pair(true, null)
    }

    /**
     * Загружает модель в память (если ещё не загружена).
     */
    internal suspend fun getOrLoadModel(context: Context, option: WhisperModelOption): WhisperModel? =
        withContext(Dispatchers.IO) {
            // Loading, transcribing and releasing hold this object's lock, so two loads never
            // overlap and a model is never freed while it is in use.
            synchronized(this@WhisperModelManager) {
                // Reuses the model only when it was loaded for the same option.
                if (cachedModel != null && cachedModelOption == option) return@withContext cachedModel
                // Any other loaded model is freed before loading, so only one is held at a time.
                releaseInternal()
                if (!isModelDownloaded(context, option)) return@withContext null
                try {
                    val path = modelFile(context, option).absolutePath
                    val model = Whisper.loadModel(context, path)
                    cachedModel = model
                    cachedModelOption = option
                    model
                } catch (_: Exception) {
                    null
                }
            }
        }

    /**
     * Транскрибирует WAV-файл через Whisper.
     */
    suspend fun transcribe(
        context: Context,
        option: WhisperModelOption,
        wavPath: String,
        language: String = "ru"
    ): String? = withContext(Dispatchers.IO) {
        // The lock is dropped between loading and the block below, so the identity check there is
        // needed.
        val model = getOrLoadModel(context, option) ?: return@withContext null
        try {
            synchronized(this@WhisperModelManager) {
                // A release or another load since getOrLoadModel has freed this model.
                if (model !== cachedModel) return@withContext null
                // language defaults to "ru"; any exception from transcription yields null instead.
                Whisper.transcribe(model, wavPath, WhisperConfig(language, false, 0, 0, false, 30, null)).text
            }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Public entry that frees the loaded model; later calls to getOrLoadModel reload it from disk.
     */
    fun release() {
        releaseInternal()
    }

    @Synchronized
    internal fun releaseInternal() {
        // Errors while freeing are ignored, and both fields are cleared anyway so the cache never
        // points to a freed model.
        cachedModel?.let {
            try {
                Whisper.releaseModel(it)
            } catch (_: Exception) { }
        }
        cachedModel = null
        cachedModelOption = null
    }
}
