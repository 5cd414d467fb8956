/*
 * Lists the delivery styles, each with a display label and a tag placed before the normalized
 * prompt text.
 */
package com.velneria.speech.engine

enum class VoiceDelivery(val label: String, private val prefix: String) {
    Natural("Natural", ""),
    Warm("Warm", "[happy] "),
    Narration("Narration", "[narration] "),
    Dramatic("Dramatic", "[dramatic] "),
    Whisper("Whisper", "[whispering] ");

    fun prompt(text: String): String = prefix + SpeechText.normalize(text)

    companion object {
        // An unknown or null name falls back to Natural.
        fun fromPreference(value: String?): VoiceDelivery =
            entries.firstOrNull { it.name == value } ?: Natural
    }
}
