package com.velneria.speech

/** Tracks whether automatic playback may begin. */
class PlaybackReadiness {
    /**
     * Once true it stays true until reset; neither method ever clears it.
     */
    var canStart = false
        private set

    /** Applies the reserve rule to a newly completed part. */
    fun partReady(automaticReserveReady: Boolean) {
        // A part that is ready without the automatic reserve leaves the current state unchanged.
        if (automaticReserveReady) canStart = true
    }

    /** A manual request may start only when audio is actually available. */
    fun requestStart(hasAvailableAudio: Boolean) {
        if (hasAvailableAudio) canStart = true
    }

    fun reset() {
        canStart = false
    }
}
