// Stand-in for the unavailable sherpa-onnx engine (com.k2fsa.sherpa.onnx, not served by any
// registry here): only the members GigaAmModelManager calls. The README names it.
package com.k2fsa.sherpa.onnx

/** Collects the samples handed to it; OfflineRecognizer.decode works on them. */
class OfflineStream internal constructor() {
    internal var samples = FloatArray(0)
    internal var sampleRate = 16000
    internal var text = ""

    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {
        this.samples += samples
        this.sampleRate = sampleRate
    }

    fun release() {
        samples = FloatArray(0)
    }
}
