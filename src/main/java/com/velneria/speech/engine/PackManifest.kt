/*
 * Checks a model pack manifest and exposes a display label, the two graph names, per-file metadata
 * and the total size. Validation runs in init through require, so a bad manifest throws
 * IllegalArgumentException, while a missing JSON key throws from the org.json getters. The id
 * picks the INT8 or FP32 variant. That choice fixes both the graph names and the exact set of
 * files the manifest must list.
 */
package com.velneria.speech.engine

import org.json.JSONObject

class PackManifest(manifest: JSONObject) {
    val id = manifest.getString("id")
    /**
     * These initializers run before init, so they are computed from the id even when init then
     * rejects it.
     */
    val isInt8 = id == "speech-nano-int8-v1"
    val label = if (isInt8) "Nano Balanced (INT8)" else "Nano Original (FP32)"
    val languageGraph = if (isInt8) "language_model_int8_mixed" else "language_model"
    val decoderGraph = if (isInt8) "conditional_decoder_int8" else "conditional_decoder"
    val files: Map<String, JSONObject>
    val bytes: Long

    init {
        require(manifest.getInt("format") == 1 && id in setOf("speech-nano-fp32-v1", "speech-nano-int8-v1")) {
            "This is not a supported Nano pack."
        }
        require(manifest.getString("sourceRevision") == "71ccd1d0081b430592cea481f4307e764e07bc64") { "Wrong Nano revision." }
        val declared = manifest.getJSONArray("files")
        val expected = COMMON + if (isInt8) INT8 else FP32
        // Counting entries first catches duplicate paths, which associateBy would otherwise
        // collapse. The manifest must list 14 entries for FP32 or 15 for INT8.
        require(declared.length() == expected.size) { "The model pack has missing or unexpected files." }
        files = (0 until declared.length()).map(declared::getJSONObject).associateBy { it.getString("path") }
        require(files.keys == expected) { "The model pack has missing, duplicate or unexpected files." }
        bytes = files.values.sumOf {
            val size = it.getLong("bytes"); require(size in 1..1_000_000_000 && it.getString("sha256").matches(Regex("[a-f0-9]{64}")))
            { "Invalid model file metadata." }; size
        }
        require(bytes < 1_800_000_000) { "Model pack is too large." }
        val tensors = manifest.getJSONObject("tensors")
        // Voice tensors must match their fixed shapes, types and byte sizes.
        mapOf(
            "audio_features" to listOf(1,376,768), "audio_tokens" to listOf(1,250),
            "speaker_embeddings" to listOf(1,192), "speaker_features" to listOf(1,500,80)
        ).forEach { (name, shape) ->
            val tensor = tensors.getJSONObject(name); require(tensor.getJSONArray("shape").length() == shape.size &&
            shape.indices.all { tensor.getJSONArray("shape").getInt(it) == shape[it] })
            { "Invalid voice tensor shape." }
            require(tensor.getString("dtype") == if (name == "audio_tokens") "int64" else "float32")
            { "Invalid voice tensor type." }
            val element = if (name == "audio_tokens") 8L else 4L
            // The expected size is the element count times the element width. For example,
            // audio_features is 1×376×768×4 = 1,155,072 bytes and audio_tokens is 250×8 = 2,000
            // bytes.
            require(files.getValue("$name.bin").getLong("bytes") == shape.fold(1L) { count, value -> count * value } * element)
            { "Voice tensor size mismatch." }
        }
    }

    companion object {
        private val FP32 = setOf("onnx/language_model.onnx","onnx/conditional_decoder.onnx","onnx/conditional_decoder.onnx_data")
        private val INT8 = setOf("onnx/language_model_int8_mixed.onnx","onnx/language_model_int8_mixed.onnx.data","onnx/conditional_decoder_int8.onnx","onnx/conditional_decoder_int8.onnx.data")
        private val COMMON = setOf(
            "LICENSE", "text_embeddings.bin","speech_embeddings.bin","audio_features.bin","audio_tokens.bin",
            "speaker_embeddings.bin","speaker_features.bin","vocab.json","merges.txt","added_tokens.json","tokenizer-tests.json")
    }
}
