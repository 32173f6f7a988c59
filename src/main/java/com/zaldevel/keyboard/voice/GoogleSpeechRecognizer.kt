package com.zaldevel.keyboard.voice

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer

/**
 * Системное распознавание речи (android.speech.SpeechRecognizer) на русском языке. Распознаватель
 * сам определяет конец фразы; onResult получает лучший вариант текста либо null и сообщение об
 * ошибке. stop() прекращает слушать, но результат сказанного всё равно приходит.
 */
class GoogleSpeechRecognizer(private val context: Context) {

    private var recognizer: SpeechRecognizer? = null

    fun start(onResult: (text: String?, error: String?) -> Unit) {
        val speech = SpeechRecognizer.createSpeechRecognizer(context)
        recognizer = speech
        speech.setRecognitionListener(object : RecognitionListener {
            override fun onResults(results: Bundle?) {
                val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull()
                finish(speech)
                if (text.isNullOrBlank()) onResult(null, "Речь не распознана") else onResult(text, null)
            }

            override fun onError(error: Int) {
                finish(speech)
                onResult(null, errorMessage(error))
            }

            override fun onReadyForSpeech(params: Bundle?) {}
            override fun onBeginningOfSpeech() {}
            override fun onRmsChanged(rmsdB: Float) {}
            override fun onBufferReceived(buffer: ByteArray?) {}
            override fun onEndOfSpeech() {}
            override fun onPartialResults(partialResults: Bundle?) {}
            override fun onEvent(eventType: Int, params: Bundle?) {}
        })
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU")
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        }
        speech.startListening(intent)
    }

    fun stop() {
        recognizer?.stopListening()
    }

    private fun finish(speech: SpeechRecognizer) {
        speech.destroy()
        if (recognizer === speech) recognizer = null
    }

    private fun errorMessage(error: Int): String = when (error) {
        SpeechRecognizer.ERROR_NO_MATCH -> "Речь не распознана"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "Речь не обнаружена"
        SpeechRecognizer.ERROR_NETWORK, SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "Нет подключения к сети"
        SpeechRecognizer.ERROR_AUDIO -> "Ошибка записи звука"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "Нет разрешения на микрофон"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "Распознаватель речи занят, попробуйте ещё раз"
        SpeechRecognizer.ERROR_SERVER -> "Ошибка сервера распознавания"
        else -> "Ошибка распознавания речи (код $error)"
    }
}
