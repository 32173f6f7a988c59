package dev.ffmpegkit.whisper

import io.github.givimad.whisperjni.WhisperContext
import io.github.givimad.whisperjni.WhisperJNI

/** Загруженная в память модель Whisper (контекст whisper.cpp); освобождается через Whisper.releaseModel. */
class WhisperModel internal constructor(
    internal val jni: WhisperJNI,
    internal val context: WhisperContext
)
