package com.zaldevel.keyboard

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Скачивание файла из публичной папки приложения на Яндекс.Диске (API public/resources,
 * анонимно) в общую папку «Загрузки».
 */
object YandexFileDownloader {

    // Та же публичная папка приложения, что и в UpdateChecker.
    private const val PUBLIC_FOLDER_URL = "https://disk.example/d/public-folder"

    // Адрес API; internal var, чтобы тесты могли направить запросы на локальный сервер.
    internal var apiUrl = "https://cloud-api.yandex.net/v1/disk/public/resources"

    /**
     * Находит [fileName] в папке и сохраняет его в «Загрузки» под этим именем с типом [mimeType].
     * onProgress получает проценты, onDone — успех или текст ошибки; оба вызываются в главном потоке.
     */
    fun downloadToDownloads(
        context: Context,
        fileName: String,
        mimeType: String,
        onProgress: (Int) -> Unit,
        onDone: (Boolean, String?) -> Unit
    ) {
        val appContext = context.applicationContext
        val main = Handler(Looper.getMainLooper())
        Thread {
            try {
                val downloadUrl = resolveDownloadUrl(fileName)
                    ?: throw IllegalStateException("файл $fileName не найден на Яндекс.Диске")
                val conn = URL(downloadUrl).openConnection() as HttpURLConnection
                conn.connectTimeout = 15_000
                conn.readTimeout = 30_000
                conn.instanceFollowRedirects = true
                if (conn.responseCode !in 200..299) throw IllegalStateException("HTTP ${conn.responseCode}")
                val total = conn.contentLengthLong
                Diagnostics.saveToDownloads(appContext, fileName, mimeType) { out ->
                    conn.inputStream.use { input ->
                        val buffer = ByteArray(65_536)
                        var read: Int
                        var downloaded = 0L
                        var last = -1
                        while (input.read(buffer).also { read = it } != -1) {
                            out.write(buffer, 0, read)
                            downloaded += read
                            if (total > 0) {
                                val percent = (100 * downloaded / total).toInt()
                                if (percent != last) {
                                    last = percent
                                    main.post { onProgress(percent) }
                                }
                            }
                        }
                    }
                }
                ActionLog.add("YandexFileDownloader: $fileName сохранён в папку Загрузки")
                main.post { onDone(true, null) }
            } catch (e: Exception) {
                ActionLog.add("YandexFileDownloader: ошибка загрузки $fileName (${e.javaClass.simpleName}: ${e.message})")
                main.post { onDone(false, e.message ?: "Не удалось скачать файл") }
            }
        }.start()
    }

    private fun resolveDownloadUrl(fileName: String): String? {
        val conn = URL("$apiUrl?public_key=${URLEncoder.encode(PUBLIC_FOLDER_URL, "UTF-8")}&limit=100")
            .openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 15_000
        val body = conn.inputStream.bufferedReader().use { it.readText() }
        val items = JSONObject(body).getJSONObject("_embedded").getJSONArray("items")
        for (i in 0 until items.length()) {
            val item = items.getJSONObject(i)
            if (item.optString("type") == "file" && item.optString("name") == fileName) {
                return item.optString("file").takeIf { it.isNotEmpty() }
            }
        }
        return null
    }
}
