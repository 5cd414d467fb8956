package com.velneria.speech.engine

/**
 * Audio made by the engine with its token count and timings.
 */
class Generation(
    val samples: FloatArray,
    val tokens: Int,
    val elapsedSeconds: Double,
    val modelLoadSeconds: Double,
    val tokenIds: IntArray,
) {
    val audioSeconds: Double get() = samples.size.toDouble() / VoicePcm.RATE
}
