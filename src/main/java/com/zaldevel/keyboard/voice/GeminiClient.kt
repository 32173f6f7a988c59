package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

/**
 * Online speech recognition through the Gemini API (POST models/{model}:generateContent). The WAV
 * goes inline, base64-encoded, next to an instruction to write the speech down word for word.
 * Reports onResult(text, error) on the main thread.
 */
object GeminiClient {

    internal var BASE_URL = "https://generativelanguage.googleapis.com/v1beta"

    private const val INSTRUCTION = "Запиши дословно речь из этой аудиозаписи. Ответь только распознанным текстом, " +
        "без пояснений, меток и кавычек. Если речи нет, ответь пустой строкой."

    fun recognize(context: Context, apiKey: String, model: GeminiModel, wavBytes: ByteArray, onResult: (String?, String?) -> Unit) {
        Thread {
            try {
                val parts = JSONArray()
                    .put(JSONObject().put("text", INSTRUCTION))
                    .put(JSONObject().put("inline_data", JSONObject()
                        .put("mime_type", "audio/wav")
                        .put("data", Base64.encodeToString(wavBytes, Base64.NO_WRAP))))
                val body = JSONObject()
                    .put("contents", JSONArray().put(JSONObject().put("role", "user").put("parts", parts)))
                    .toString()
                val connection = (URL("$BASE_URL/models/${model.apiId}:generateContent").openConnection() as HttpURLConnection).apply {
                    doOutput = true
                    requestMethod = "POST"
                    connectTimeout = 20000
                    readTimeout = 60000
                    setRequestProperty("x-goog-api-key", apiKey)
                    setRequestProperty("Content-Type", "application/json")
                }
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val status = connection.responseCode
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val response = stream?.bufferedReader(Charsets.UTF_8)?.readText() ?: ""
                if (status !in 200..299) {
                    throw IOException("HTTP $status: $response")
                }

                // The reply's text may come in several parts of the first candidate.
                val replyParts = JSONObject(response).optJSONArray("candidates")
                    ?.optJSONObject(0)?.optJSONObject("content")?.optJSONArray("parts") ?: JSONArray()
                val text = (0 until replyParts.length())
                    .joinToString("") { replyParts.optJSONObject(it)?.optString("text").orEmpty() }
                    .trim()
                post(onResult, text.ifBlank { null }, if (text.isBlank()) "Пустой результат распознавания" else null)
            } catch (e: Exception) {
                post(onResult, null, e.message ?: "Ошибка распознавания через Gemini")
            }
        }.start()
    }

    private fun post(onResult: (String?, String?) -> Unit, text: String?, error: String?) {
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }
}
