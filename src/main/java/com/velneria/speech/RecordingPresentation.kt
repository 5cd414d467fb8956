/*
 * Turns saved summaries, audio details and engine status text into short display strings.
 */
package com.velneria.speech

import java.util.Locale

object RecordingPresentation {
    // Picks the audio duration out of a saved summary.
    private val audioSeconds = Regex("(?:^|[ ·])([0-9]+(?:\\.[0-9]+)?) s audio(?:$|[ ·])")

    /**
     * A summary such as "12.5 s audio · 3 parts" gives "12.5 seconds"; with no match the text is
     * "Saved recording".
     */
    fun subtitle(summary: String): String =
        audioSeconds.find(summary)?.groupValues?.get(1)?.let { "$it seconds" } ?: "Saved recording"

    fun details(summary: String, audio: RecordingAudioDetails): String {
        // Uses binary units: 1572864 bytes shows as 1.5 MiB and 2048 bytes as 2.0 KiB.
        val size = when {
            audio.bytes >= 1_048_576 -> String.format(Locale.US, "%.1f MiB", audio.bytes / 1_048_576.0)
            audio.bytes >= 1_024 -> String.format(Locale.US, "%.1f KiB", audio.bytes / 1_024.0)
            else -> "${audio.bytes} bytes"
        }
        // 352800 bits per second rounds to 353 kbps.
        val quality = audio.bitsPerSecond?.let { String.format(Locale.US, "%.0f kbps", it / 1_000.0) }
            ?: "Bitrate unavailable"
        return "${subtitle(summary)} · $quality · $size"
    }

    /** Hides ordinary readiness messages while idle and shortens preparation messages. */
    fun status(status: String, busy: Boolean): String {
        val normalized = status.lineSequence().joinToString(" ") { it.trim() }.trim()
        // Runs before the shortening below, so an idle preparing message is hidden rather than
        // shortened.
        if (!busy && (normalized.startsWith("Ready") || normalized == "Preparing local engine…")) return ""
        return if (normalized == "Checking local model…" || normalized == "Preparing local engine…") {
            "Getting ready…"
        } else {
            normalized
        }
    }
}
