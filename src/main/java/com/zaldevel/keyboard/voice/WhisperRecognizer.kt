package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Performs offline speech recognition using a downloaded Whisper model.
 */
object WhisperRecognizer {

    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Recognizes speech in [wavFile] with [option]. Calls [onResult] on the
     * main thread with either the transcribed text or an error message.
     * The WAV file is deleted once recognition finishes.
     */
    fun recognize(
        context: Context,
        option: WhisperModelOption,
        wavFile: File,
        onResult: (text: String?, error: String?) -> Unit,
    ) {
        if (!WhisperModelManager.isModelDownloaded(context, option)) {
            post(onResult, null, "Офлайн-модель \"${option.label}\" не загружена — скачайте её в настройках распознавания речи")
            return
        }
        scope.launch {
            try {
                val raw = WhisperModelManager.transcribe(context, option, wavFile.absolutePath, "ru")
                val text = raw?.trim()?.takeIf { it.isNotBlank() }
                // Trimming cannot turn non-blank text blank, so error is set exactly when text is
                // null.
                post(onResult, text, if (text == null && raw.isNullOrBlank()) "Пустой результат распознавания" else null)
            } catch (e: Exception) {
                post(onResult, null, e.message ?: "Ошибка офлайн-распознавания")
            } finally {
                // Runs after success or failure; the not-downloaded path returns before this and
                // leaves the file.
                wavFile.delete()
            }
        }
    }

    private fun post(onResult: (String?, String?) -> Unit, text: String?, error: String?) {
        // Posting even from the early-return path means onResult never runs inside recognize
        // itself, always later on the main thread.
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }
}
