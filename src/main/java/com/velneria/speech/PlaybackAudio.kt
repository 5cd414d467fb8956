/*
 * Pairs an audio file with its spoken text and timing list.
 */
package com.velneria.speech

import com.velneria.speech.engine.SpeechTiming
import java.io.File

internal data class PlaybackAudio(
    val file: File,
    val text: String,
    val timings: List<SpeechTiming>,
)
