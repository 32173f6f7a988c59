/*
 * Groups settings into one immutable value whose defaults are auto language, no translation, four
 * threads and timestamps printed.
 */
package dev.ffmpegkit.whisper

data class WhisperConfig(
    val language: String = "auto",
    val translate: Boolean = false,
    val threads: Int = 4,
    val maxSegmentLength: Int = 0,
    val printTimestamps: Boolean = true,
    val maxTextContext: Int = 16384,
    val initialPrompt: String? = null
)
