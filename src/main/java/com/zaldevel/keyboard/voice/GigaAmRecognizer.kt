package com.zaldevel.keyboard.voice

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Offline speech-to-text through the downloadable GigaAM model (see GigaAmModelManager). No
 * network involved — the 16 kHz mono PCM16 buffer is handed to the model manager directly.
 *
 * If the model isn't downloaded yet, or the recording is too short to transcribe, this fails
 * gracefully with a human-readable message rather than throwing — callers just get a second
 * callback argument to show in the normal mic-error UI.
 */
object GigaAmRecognizer {

    /**
     * Duration is checked in samples, not bytes, because each PCM16 sample takes two bytes.
     */
    private const val MIN_SAMPLES = 1600 // 0.1s @ 16kHz

    private val scope = CoroutineScope(Dispatchers.IO)

    fun recognize(context: Context, pcm16kHzMono: ByteArray, onResult: (String?, String?) -> Unit) {
        // The application context keeps the background job from holding on to the caller's
        // context.
        val appCtx = context.applicationContext
        if (!GigaAmModelManager.isModelDownloaded(appCtx)) {
            post(onResult, null, "Офлайн-модель GigaAM не загружена — скачайте её в настройках распознавания речи")
            return
        }
        // The byte floor is 3200 (1600 × 2); the integer division drops an odd trailing byte.
        if (pcm16kHzMono.size / 2 < MIN_SAMPLES) {
            post(onResult, null, "Запись слишком короткая")
            return
        }

        scope.launch {
            try {
                val text = GigaAmModelManager.transcribe(appCtx, pcm16kHzMono).trim()
                // A blank transcript comes back as a null text with an error, never as an empty
                // success.
                post(onResult, text.ifBlank { null }, if (text.isBlank()) "Речь не распознана" else null)
            } catch (t: Throwable) {
                post(onResult, null, t.message ?: "Ошибка офлайн-распознавания GigaAM")
            }
        }
    }

    private fun post(onResult: (String?, String?) -> Unit, text: String?, error: String?) {
        // Even early failures are posted, so onResult always runs later on the main thread.
        Handler(Looper.getMainLooper()).post { onResult(text, error) }
    }
}
