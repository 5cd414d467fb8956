/*
 * Holds a voice profile's directory, id, name and parsed JSON manifest together as one value.
 */
package com.velneria.speech.engine

import java.io.File

import org.json.JSONObject

data class VoiceProfile(
    val directory: File,
    val id: String,
    val name: String,
    val manifest: JSONObject,
)
