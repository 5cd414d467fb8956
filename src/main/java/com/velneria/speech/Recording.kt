/*
 * Holds a saved recording and the size and bitrate details read from its file.
 */
package com.velneria.speech

import com.velneria.speech.engine.SpeechTiming
import java.io.File

data class Recording(
    val file: File,
    val text: String,
    val summary: String,
    val timings: List<SpeechTiming> = emptyList(),
) {
    /**
     * Read from the file each time an instance is built; equals and hashCode ignore it.
     */
    internal val audioDetails: RecordingAudioDetails = RecordingFiles.inspect(file)
}
