/*
 * Gets an OAuth access token using the Basic authorization key, then sends a system prompt and the
 * dictated text as one chat completion, and hands the cleaned reply back. Each call runs on its
 * own new thread, and the steps are strictly sequential: a fresh token is fetched before every
 * chat request. The callback runs on the main looper, and its text is never null. An empty reply
 * falls back to the raw text with no error. A caught exception returns the raw text with a
 * non-null error.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.zaldevel.keyboard.ime.TextStyle
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sends dictated text to GigaChat for punctuation (and, per style, similar light cleanup -
 * see StylePrompts). On any failure it reports the original, unpunctuated text via onResult
 * with a non-null error, so the caller still inserts something usable.
 */
object GigaChatClient {

    /**
     * Both URLs are internal vars rather than constants, so code in the same module can reassign
     * them at runtime.
     */
    internal var OAUTH_URL = "https://ngw.devices.sberbank.ru:9443/api/v2/oauth"
    internal var CHAT_URL = "https://gigachat.devices.sberbank.ru/api/v1/chat/completions"
    private const val SCOPE = "GIGACHAT_API_PERS"

    fun punctuate(context: Context, authorizationKey: String, rawText: String, style: TextStyle, model: GigaChatModel, onResult: (String?, String?) -> Unit) {
        Thread {
            try {
                val token = fetchAccessToken(context, authorizationKey)
                val systemPrompt = StylePrompts.systemPromptFor(style)
                val userMessage = StylePrompts.userMessageFor(rawText)

                val messages = JSONArray()
                    .put(JSONObject().put("role", "system").put("content", systemPrompt))
                    .put(JSONObject().put("role", "user").put("content", userMessage))

                // A low temperature of 0.1 keeps the reply close to deterministic, so the model
                // mostly reshapes the text instead of rewriting it.
                val body = JSONObject()
                    .put("model", model.apiId)
                    .put("messages", messages)
                    .put("temperature", 0.1)
                    .toString()

                val authHeader = mapOf("Authorization" to "Bearer $token")
                // The reply is read as choices[0].message.content. Each missing level yields null
                // through the opt getters instead of throwing, but unparseable JSON throws and
                // ends in the catch below.
                val response = HttpClient.postJson(CHAT_URL, authHeader, body, sberTrust = true, context = context)
                val content = JSONObject(response)
                    .optJSONArray("choices")
                    ?.optJSONObject(0)
                    ?.optJSONObject("message")
                    ?.optString("content")

                // A missing or blank reply counts as success, so the caller still inserts the
                // unpunctuated rawText and gets no error.
                val cleaned = if (content.isNullOrBlank()) rawText else StylePrompts.cleanStyledResult(content)
                post(onResult, cleaned, null)
            } catch (e: Exception) {
                post(onResult, rawText, e.message ?: "Ошибка стилизации через ГигаЧат")
            }
        }.start()
    }

    /**
     * Sends a form-encoded scope with a new random UUID as RqUID on every request. getString
     * throws if access_token is absent, and that exception reaches the catch in punctuate.
     */
    private fun fetchAccessToken(context: Context, authorizationKey: String): String {
        val headers = mapOf(
            "Authorization" to "Basic $authorizationKey",
            "Accept" to "application/json",
            "RqUID" to UUID.randomUUID().toString(),
            "Content-Type" to "application/x-www-form-urlencoded",
        )
        val response = HttpClient.postForm(
            OAUTH_URL,
            headers,
            "scope=$SCOPE",
            sberTrust = true,
            context = context,
        )
        return JSONObject(response).getString("access_token")
    }

    private fun post(onResult: (String?, String?) -> Unit, text: String, error: String?) {
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }
}
