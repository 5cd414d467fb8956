/*
 * Decides when playback of a passage may begin while its parts are still being generated.
 * partReady is called once per finished part, in order, and its answer stays true once it turns
 * true.
 */
package com.velneria.speech.engine

internal class PassagePlaybackBuffer(private val parts: List<SpeechPart>) {
    private var completed = 0
    private var bufferedSeconds = 0.0
    private var slowestSecondsPerCharacter = 0.0
    private var remainingCharacters = parts.sumOf { it.text.length.toLong() }
    private var started = false

    init { require(parts.isNotEmpty()) }

    fun partReady(audioSeconds: Double, generationSeconds: Double): Boolean {
        require(completed < parts.size)
        require(audioSeconds.isFinite() && audioSeconds > 0)
        require(generationSeconds.isFinite() && generationSeconds >= 0)
        // Forcing the length to at least 1 keeps an empty part from dividing by zero.
        val length = parts[completed].text.length.coerceAtLeast(1)
        slowestSecondsPerCharacter = maxOf(slowestSecondsPerCharacter, generationSeconds / length)
        bufferedSeconds += audioSeconds
        remainingCharacters -= parts[completed].text.length
        completed++
        // Start once buffered audio covers the estimated time to generate the rest, with margin.
        val reserve = remainingCharacters * slowestSecondsPerCharacter * 1.25 + 0.5
        // Example: two parts are done with 10 s of audio, 300 characters are left, and the slowest
        // rate is 0.02 s per character. The reserve is 300×0.02×1.25+0.5 = 8.0, so playback
        // starts.
        started = started || completed == parts.size || (completed >= 2 && bufferedSeconds >= reserve)
        return started
    }
}
