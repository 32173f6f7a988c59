// Stand-in for the unavailable sherpa-onnx engine (com.k2fsa.sherpa.onnx, not served by any
// registry here): only the members GigaAmModelManager calls. The README names it.
package com.k2fsa.sherpa.onnx

data class FeatureConfig(
    var sampleRate: Int = 16000,
    var featureDim: Int = 80,
)
