// Stand-in for the unavailable sherpa-onnx engine (com.k2fsa.sherpa.onnx, not served by any
// registry here): only the members GigaAmModelManager calls. The README names it.
//
// It cannot recognise speech. Like the engine it fails when the model or tokens file it is given
// is missing; decode() spells each stretch of sound in the samples as one word built from the
// tokens file (one token per 0.1 s, picked by the stretch's zero-crossing rate), and silence
// gives an empty text.
package com.k2fsa.sherpa.onnx

import java.io.File

data class OfflineNemoEncDecCtcModelConfig(
    var model: String = "",
)

data class OfflineModelConfig(
    var tokens: String = "",
    var numThreads: Int = 1,
    var debug: Boolean = false,
    var provider: String = "cpu",
    var nemo: OfflineNemoEncDecCtcModelConfig = OfflineNemoEncDecCtcModelConfig(),
)

data class OfflineRecognizerConfig(
    var featConfig: FeatureConfig = FeatureConfig(),
    var modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineRecognizer(config: OfflineRecognizerConfig) {
    private val tokens: List<String>

    init {
        val model = File(config.modelConfig.nemo.model)
        require(model.isFile) { "${model.path} does not exist" }
        val tokensFile = File(config.modelConfig.tokens)
        require(tokensFile.isFile) { "${tokensFile.path} does not exist" }
        // tokens.txt holds "<symbol> <id>" lines; special symbols such as <blk> are not spoken.
        tokens = tokensFile.readLines().map { it.substringBeforeLast(' ') }.filter { it.isNotEmpty() && it.all(Char::isLetter) }
        require(tokens.isNotEmpty()) { "${tokensFile.path} has no tokens" }
    }

    fun createStream(): OfflineStream = OfflineStream()

    fun decode(stream: OfflineStream) {
        val frame = stream.sampleRate / 10
        val words = mutableListOf<String>()
        val word = StringBuilder()
        for (start in 0 until stream.samples.size step frame) {
            val end = minOf(start + frame, stream.samples.size)
            var energy = 0.0
            var crossings = 0
            for (i in start until end) {
                energy += stream.samples[i] * stream.samples[i]
                if (i > start && (stream.samples[i] >= 0f) != (stream.samples[i - 1] >= 0f)) crossings++
            }
            if (energy / (end - start) >= LOUD_ENERGY) {
                word.append(tokens[crossings % tokens.size])
            } else if (word.isNotEmpty()) {
                words += word.toString()
                word.clear()
            }
        }
        if (word.isNotEmpty()) words += word.toString()
        stream.text = words.joinToString(" ")
    }

    fun getResult(stream: OfflineStream): OfflineRecognizerResult = OfflineRecognizerResult(stream.text)

    fun release() {}

    private companion object {
        /** Mean square level of a 0.1 s frame that counts as sound (about -36 dBFS). */
        const val LOUD_ENERGY = 0.00025
    }
}
