/*
 * Talks to the chat API at BASE_URL, both to list the available chat models and to restyle
 * dictated text through a chat-completion call. Each public method does its network work on a new
 * background Thread and delivers the outcome on the main looper through postModels or postText, so
 * the callbacks can update the UI. fetchModels makes its own GET request, while punctuate goes
 * through HttpClient.postJson with sberTrust false. punctuate always returns usable text: on
 * failure it passes back the original rawText together with an error message.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zaldevel.keyboard.ime.TextStyle
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONArray
import org.json.JSONObject

object PolzaAiClient {
    private const val BASE_URL = "https://polza.ai/api/v1"
    internal var CHAT_URL = "$BASE_URL/chat/completions"
    private const val MODELS_URL = "$BASE_URL/models"

    /**
     * Hard-coded pairs of model id and display name; fetchModels never returns these itself.
     */
    val FALLBACK_MODELS = listOf(
        PolzaAiModel("openai/gpt-4o", "GPT-4o (OpenAI)"),
        PolzaAiModel("anthropic/claude-3.7-sonnet", "Claude 3.7 Sonnet (Anthropic)"),
        PolzaAiModel("google/gemini-2.5-flash", "Gemini 2.5 Flash (Google)"),
        PolzaAiModel("deepseek/deepseek-chat", "DeepSeek Chat")
    )

    fun fetchModels(apiKey: String, onResult: (List<PolzaAiModel>?, String?) -> Unit) {
        Thread {
            try {
                // The API key is sent as a Bearer token, and the connect and read timeouts are
                // both 15 seconds.
                val connection = (URL("$MODELS_URL?type=chat").openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    connectTimeout = 15_000
                    readTimeout = 15_000
                    setRequestProperty("Authorization", "Bearer $apiKey")
                }
                val code = connection.responseCode
                val input = if (code in 200..299) connection.inputStream else connection.errorStream
                val result = input?.bufferedReader(Charsets.UTF_8)?.readText().orEmpty()
                if (code !in 200..299) throw IOException("HTTP $code: $result")
                // A missing or non-array "data" field counts as an empty list, which ends up as
                // the "no models" error.
                val data = JSONObject(result).optJSONArray("data") ?: JSONArray()
                val models = buildList {
                    for (i in 0 until data.length()) {
                        val item = data.optJSONObject(i) ?: continue
                        // Entries without a non-blank id are skipped; a blank name falls back to
                        // the id, so an entry with only id "x/y" is listed as "x/y".
                        val id = item.optString("id").takeIf { it.isNotBlank() } ?: continue
                        add(PolzaAiModel(id, item.optString("name").ifBlank { id }))
                    }
                }
                // The callback gets exactly one non-null value: either a non-empty list with a
                // null error, or null with a message.
                postModels(onResult, models.takeIf { it.isNotEmpty() }, if (models.isEmpty()) "Сервер не вернул ни одной модели" else null)
            } catch (e: Exception) {
                postModels(onResult, null, e.message ?: "Не удалось получить список моделей Polza.ai")
            }
        }.start()
    }

    fun punctuate(
        context: Context,
        apiKey: String,
        modelId: String,
        rawText: String,
        style: TextStyle,
        onResult: (String?, String?) -> Unit
    ) {
        Thread {
            try {
                val systemPrompt = StylePrompts.systemPromptFor(style)
                val userMessage = StylePrompts.userMessageFor(rawText)
                val messages = JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .put(JSONObject().put("role", "user").put("content", userMessage))
                val body = JSONObject()
                    .put("model", modelId)
                    .put("messages", messages)
                    .put("temperature", 0.1)
                val response = HttpClient.postJson(CHAT_URL, mapOf("Authorization" to "Bearer $apiKey"), body.toString(), false, context)
                val choices = JSONObject(response).optJSONArray("choices")
                // Any missing level on the path choices[0].message yields null; a missing content
                // field yields an empty string.
                val text = choices?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
                // A blank or missing reply falls back to rawText with a null error, so an empty
                // answer is not reported as a failure.
                postText(onResult, text?.takeIf { it.isNotBlank() }?.let { StylePrompts.cleanStyledResult(it) } ?: rawText, null)
            } catch (e: Exception) {
                // On failure the callback still gets rawText, so the caller can insert the
                // unstyled text.
                postText(onResult, rawText, e.message ?: "Ошибка стилизации через Polza.ai")
            }
        }.start()
    }

    private fun postText(onResult: (String?, String?) -> Unit, text: String, error: String?) {
        // The Handler is bound to the main looper, so onResult runs on the UI thread after
        // messages already queued there.
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }

    private fun postModels(onResult: (List<PolzaAiModel>?, String?) -> Unit, models: List<PolzaAiModel>?, error: String?) {
        Handler(Looper.getMainLooper()).post { onResult(models, error) }
    }
}
