package com.zaldevel.keyboard.voice

/**
 * Доступные модели Whisper для скачивания и использования.
 */
enum class WhisperModelOption(val fileName: String, val sizeLabel: String, val label: String) {
    BASE("ggml-base.bin", "~142 МБ", "Базовая (быстрее)"),
    SMALL("ggml-small.bin", "~466 МБ", "Улучшенная (точнее, но медленнее и тяжелее)")
}
