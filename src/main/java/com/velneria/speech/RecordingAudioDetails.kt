package com.velneria.speech

/**
 * Size and bitrate of a recording file as found on disk.
 */
data class RecordingAudioDetails(
    val bytes: Long,
    /** Null when the file does not expose a valid PCM header. */
    val bitsPerSecond: Long?,
)
