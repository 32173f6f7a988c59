// Stand-in for the whisper-android library (dev.ffmpegkit.whisper), which no registry here serves:
// only the members WhisperModelManager calls. It hands the work on to whisper.cpp through the
// served io.github.givimad:whisper-jni binding. The README names it.

package dev.ffmpegkit.whisper

import io.github.givimad.whisperjni.WhisperContext
import io.github.givimad.whisperjni.WhisperJNI

/** Загруженная в память модель Whisper (контекст whisper.cpp); освобождается через Whisper.releaseModel. */
class WhisperModel internal constructor(
    internal val jni: WhisperJNI,
    internal val context: WhisperContext
)
