package com.zaldevel.keyboard.update

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zaldevel.keyboard.ActionLog
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import org.json.JSONObject

/**
 * Проверка обновлений через API Яндекс.Диска.
 * Анонимный доступ по публичной папке — без токена.
 */
object UpdateChecker {

    // Публичная ссылка на папку с apk-файлами.
    // ВАЖНО: ссылка должна быть на ПАПКУ, а не на отдельный файл.
    private const val PUBLIC_FOLDER_URL = "https://disk.example/d/public-folder"

    // Адрес API Яндекс.Диска; internal var, чтобы тесты могли направить запрос на локальный сервер.
    internal var diskApiUrl = "https://cloud-api.yandex.net/v1/disk/public/resources"

    // Маска имени: что-то_X.Y.Z.apk, например Zaldevel_Keyboard_1.0.2.apk
    private val VERSION_REGEX = Regex("""(\d+)\.(\d+)\.(\d+)""")

    /**
     * Запрашивает список файлов в папке, находит apk с самой высокой версией
     * и вызывает коллбек в главном потоке.
     */
    fun checkForUpdate(context: Context, onResult: (UpdateInfo?, error: String?) -> Unit) {
        Thread {
            try {
                val encoded = URLEncoder.encode(PUBLIC_FOLDER_URL, "UTF-8")
                val apiUrl = diskApiUrl +
                        "?public_key=$encoded&limit=100"

                val json = httpGet(apiUrl)
                val root = JSONObject(json)
                val items = root.getJSONObject("_embedded").getJSONArray("items")

                var bestVersion: List<Int>? = null
                var bestInfo: UpdateInfo? = null

                for (i in 0 until items.length()) {
                    val item = items.getJSONObject(i)
                    if (item.optString("type") != "file") continue
                    val name = item.optString("name")
                    if (!name.endsWith(".apk", ignoreCase = true)) continue

                    val version = extractVersion(name) ?: continue
                    val downloadUrl = item.optString("file")
                    if (downloadUrl.isEmpty()) continue

                    if (bestVersion == null || compareVersions(version, bestVersion) > 0) {
                        bestVersion = version
                        bestInfo = UpdateInfo(version.joinToString("."), downloadUrl, name)
                    }
                }

                ActionLog.add(
                    "UpdateChecker: в папке ${items.length()} элементов, " +
                        "самая новая версия apk — ${bestInfo?.versionName ?: "не найдена"}"
                )
                postResult(onResult, bestInfo, null)
            } catch (e: Exception) {
                ActionLog.add(
                    "UpdateChecker: ошибка при запросе к Яндекс.Диску (${e.javaClass.simpleName}: ${e.message})"
                )
                postResult(onResult, null, e.message ?: "Не удалось проверить обновления")
            }
        }.start()
    }

    private fun postResult(
        onResult: (UpdateInfo?, String?) -> Unit,
        info: UpdateInfo?,
        error: String?
    ) {
        Handler(Looper.getMainLooper()).post { onResult(info, error) }
    }

    /**
     * true, только если [remoteVersion] строго новее [currentVersion].
     * Сравнение по сегментам X.Y.Z.
     */
    fun isNewer(remoteVersion: String, currentVersion: String): Boolean {
        val remote = extractVersion(remoteVersion) ?: return false
        val current = extractVersion(currentVersion) ?: return false
        return compareVersions(remote, current) > 0
    }

    /** Достаёт первую найденную последовательность X.Y.Z из строки. */
    private fun extractVersion(text: String): List<Int>? {
        val match = VERSION_REGEX.find(text) ?: return null
        return match.groupValues.drop(1).map { it.toIntOrNull() ?: 0 }
    }

    /** > 0 если a новее, < 0 если старее, 0 если равны. */
    private fun compareVersions(a: List<Int>, b: List<Int>): Int {
        val size = maxOf(a.size, b.size)
        for (i in 0 until size) {
            val x = a.getOrElse(i) { 0 }
            val y = b.getOrElse(i) { 0 }
            if (x != y) return x - y
        }
        return 0
    }

    /** Простой GET. */
    private fun httpGet(urlStr: String): String {
        val conn = URL(urlStr).openConnection() as HttpURLConnection
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.requestMethod = "GET"
        conn.inputStream.bufferedReader().use { return it.readText() }
    }
}
