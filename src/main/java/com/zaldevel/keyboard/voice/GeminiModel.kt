package com.zaldevel.keyboard.voice

/**
 * Модели Gemini API: идентификатор для запросов и подпись для показа пользователю.
 */
enum class GeminiModel(val apiId: String, val label: String) {
    /**
     * apiId is sent to the API as written; label is only for display.
     */
    GEMINI_FLASH(
        "gemini-3.6-flash",
        "Gemini Flash (быстрее; значение, ранее зашитое в коде)"
    ),
    GEMINI_PRO(
        "gemini-2.5-pro",
        "Gemini Pro (точнее; более старая, но дольше подтверждённая версия)"
    )
}
