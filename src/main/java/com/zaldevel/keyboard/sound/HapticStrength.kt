package com.zaldevel.keyboard.sound

/** Сила виброотклика: длительность импульса в мс и его амплитуда (1..255). */
enum class HapticStrength(val label: String, val durationMs: Long, val amplitude: Int) {
    LIGHT("Слабая", 15, 80),
    MEDIUM("Средняя", 25, 160),
    STRONG("Сильная", 40, 255)
}
