/*
 * Derives a hex SHA-256 key for a recording from a fixed version string, the model JSON, the
 * optional voice JSON, the text and any delivery other than Natural, with zero bytes separating
 * the sections.
 */
package com.velneria.speech.engine

import java.io.File
import java.security.MessageDigest

internal object RecordingIdentity {
    private const val INFERENCE_VERSION = "nano-android-sampling-v1"

    fun key(
        directory: File,
        text: String,
        voiceDirectory: File? = null,
        delivery: VoiceDelivery = VoiceDelivery.Natural,
    ): String {
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(INFERENCE_VERSION.toByteArray())
        digest.update(0)
        digest.update(File(directory, "model.json").readBytes())
        voiceDirectory?.let {
            digest.update(File(it, "voice.json").readBytes())
        }
        digest.update(0)
        // Text of up to 110 characters is hashed in normalized form; longer text is only checked
        // by SpeechPassage.split, which throws on blank or oversized input, and is then hashed as
        // given.
        val normalizedText = if (text.length <= 110) {
            SpeechText.normalize(text)
        } else {
            SpeechPassage.split(text)
            text
        }
        digest.update(normalizedText.toByteArray())
        // Natural adds no bytes, so its keys match keys made without a delivery argument.
        if (delivery != VoiceDelivery.Natural) digest.update(delivery.name.toByteArray())
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
