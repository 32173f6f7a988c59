package com.zaldevel.keyboard.voice

/**
 * Which Groq-hosted Whisper model to use for speech-to-text (see GrokClient):
 * - WHISPER_LARGE_V3: more accurate.
 * - WHISPER_LARGE_V3_TURBO: faster.
 *
 * apiId is what goes in the multipart `model` form field.
 */
enum class GrokModel(val apiId: String, val label: String) {
    /**
     * apiId must match the Groq model id exactly; label is for display.
     */
    WHISPER_LARGE_V3("whisper-large-v3", "Whisper Large v3 (точнее)"),
    WHISPER_LARGE_V3_TURBO("whisper-large-v3-turbo", "Whisper Large v3 Turbo (быстрее)"),
}
