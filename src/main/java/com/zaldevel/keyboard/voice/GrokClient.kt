/*
 * Uploads a WAV recording as multipart/form-data to the transcription endpoint and returns the
 * "text" field of the JSON reply. Each call starts a thread that opens an HttpURLConnection,
 * writes a model part and a file part, then reads the status and body. The outcome is posted to
 * the main looper as (text, error). In every path shown, exactly one of the two is non-null:
 * recognized text, an empty-result message, or the exception message.
 */
package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.DataOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Online speech recognition through Groq's OpenAI-Whisper-compatible transcription endpoint
 * (POST /openai/v1/audio/transcriptions, multipart/form-data). Reports onResult(text, error)
 * on the main thread.
 *
 * The model id is sent as a multipart `model` form field alongside the `file` field, not as a
 * query parameter.
 */
object GrokClient {

    internal var TRANSCRIBE_URL = "https://api.groq.com/openai/v1/audio/transcriptions"

    fun recognize(context: Context, apiKey: String, model: GrokModel, wavBytes: ByteArray, onResult: (String?, String?) -> Unit) {
        Thread {
            try {
                // The same boundary must appear in the Content-Type header and in every delimiter
                // line of the body.
                val boundary = "----ZaldevelBoundary${System.currentTimeMillis()}"
                val connection = (URL(TRANSCRIBE_URL).openConnection() as HttpURLConnection).apply {
                    doOutput = true
                    requestMethod = "POST"
                    // Timeouts are in milliseconds: 20 s to connect and 30 s to wait for data.
                    connectTimeout = 20000
                    readTimeout = 30000
                    setRequestProperty("Authorization", "Bearer $apiKey")
                    setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
                }

                // Multipart requires CRLF line ends and a blank line between part headers and
                // content. Closing the stream through use completes the body before responseCode
                // is read.
                DataOutputStream(connection.outputStream).use { output ->
                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"model\"\r\n\r\n")
                    output.writeBytes("${model.apiId}\r\n")

                    output.writeBytes("--$boundary\r\n")
                    output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"audio.wav\"\r\n")
                    output.writeBytes("Content-Type: audio/wav\r\n\r\n")
                    output.write(wavBytes)
                    // The leading CRLF ends the binary file part, and the trailing "--" marks the
                    // final boundary.
                    output.writeBytes("\r\n--$boundary--\r\n")
                }

                val status = connection.responseCode
                // Error statuses are read from errorStream, which may be null and then yields "".
                // The body is put into the IOException message, so the server's explanation
                // reaches the callback as error text.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val response = stream?.bufferedReader()?.readText() ?: ""
                if (status !in 200..299) {
                    throw IOException("HTTP $status: $response")
                }

                // optString returns "" when "text" is missing, which turns into the empty-result
                // error below.
                val text = JSONObject(response).optString("text")
                post(onResult, text.ifBlank { null }, if (text.isBlank()) "Пустой результат распознавания" else null)
            } catch (e: Exception) {
                post(onResult, null, e.message ?: "Ошибка распознавания через Groq")
            }
        }.start()
    }

    private fun post(onResult: (String?, String?) -> Unit, text: String?, error: String?) {
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }
}
