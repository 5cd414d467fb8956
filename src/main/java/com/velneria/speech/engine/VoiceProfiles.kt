/*
 * Keeps voice profiles as directories under root, each holding four encoder output tensors as
 * little-endian binary files plus a voice.json manifest of their shapes, dtypes and SHA-256
 * hashes. create checks the sample and runs the encoder, working in a staging directory. It writes
 * the tensors, the reference WAV and the manifest there. It validates the staging directory,
 * renames it to voice-<id> and validates it again. available and validate share KEYS and the same
 * file layout, so a directory is listed only if validate accepts it.
 */
package com.velneria.speech.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.security.MessageDigest
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class VoiceProfiles(private val root: File) {
    /**
     * A null listFiles result yields an empty list. The regex must match the whole name, so
     * staging-<id> directories are never listed. Any directory that validate rejects is dropped
     * quietly, and the rest are sorted by name, ignoring case.
     */
    fun available(): List<VoiceProfile> =
        root
            .listFiles()
            ?.filter { it.isDirectory && Regex("voice-[a-f0-9-]{36}").matches(it.name) }
            ?.mapNotNull { directory ->
                try {
                    // Any Throwable is caught here, including JSON parse errors and failed
                    // checksums.
                    validate(directory)
                } catch (error: Throwable) {
                    null
                }
            }
            ?.sortedBy { it.name.lowercase() }
            ?: emptyList()

    fun create(
        name: String,
        pcm: FloatArray,
        encoder: File,
        control: GenerationControl,
        progress: (String) -> Unit,
    ): VoiceProfile {
        val cleanName = name.trim()
        // The name is trimmed before its length is checked, so "  Ana  " is stored as "Ana".
        require(cleanName.length in 1..80) { "Enter a voice name of 1–80 characters." }
        // The bounds equal 6 and 15 seconds only at 24,000 samples per second (144,000 / 6 and
        // 360,000 / 15). Any NaN or infinite sample rejects the whole array.
        require(pcm.size in 144_000..360_000 && pcm.all { it.isFinite() }) {
            "Use a valid 6–15 second prepared sample."
        }
        root.mkdirs()
        // This requires strictly more than 64 MiB, that is 67,108,864 bytes, free after root is
        // created.
        require(root.usableSpace > 64L * 1024L * 1024L) { "Free more storage before saving this voice." }

        val id = UUID.randomUUID().toString()
        // Built in a staging directory so a failed attempt leaves no partial profile behind.
        val staging = File(root, "staging-$id").apply { mkdirs() }
        try {
            progress("Loading local voice encoder…")
            control.check()
            val tensors = JSONObject()
            // The options, session, input tensor and result are each closed by nested use blocks
            // in reverse order of creation.
            OrtSession.SessionOptions().use { options ->
                options.setIntraOpNumThreads(2)
                options.setInterOpNumThreads(1)
                options.setCPUArenaAllocator(false)
                options.setMemoryPatternOptimization(false)
                options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.BASIC_OPT)
                OrtEnvironment.getEnvironment()
                    .createSession(encoder.absolutePath, options)
                    .use { session ->
                        OnnxTensor
                            .createTensor(
                                OrtEnvironment.getEnvironment(),
                                FloatBuffer.wrap(pcm),
                                longArrayOf(1, pcm.size.toLong()),
                            ).use { audio ->
                                progress("Creating the voice profile on this device…")
                                // The encoder takes a single input named audio_values with shape
                                // [1, sample count].
                                control.run(session, mapOf("audio_values" to audio)).use { result ->
                                    KEYS.forEach { key ->
                                        control.check()
                                        // If an output is missing, get() throws
                                        // NoSuchElementException, and the catch below deletes the
                                        // staging directory.
                                        val tensor = result[key].get() as OnnxTensor
                                        val shape = tensor.info.shape
                                        val bytes =
                                            if (key == "audio_tokens") {
                                                // Token tensors are int64, so each element takes 8
                                                // bytes. For example, shape [1, 100] gives 800
                                                // bytes.
                                                val values = tensor.longBuffer
                                                // The asLongBuffer view inherits the little-endian
                                                // order set just before it, which is the order
                                                // validate reads back.
                                                ByteBuffer
                                                    .allocate(values.remaining() * 8)
                                                    .order(ByteOrder.LITTLE_ENDIAN)
                                                    .apply { asLongBuffer().put(values) }
                                                    .array()
                                            } else {
                                                // Every other output is float32 at 4 bytes per
                                                // element. For example, [1, 100, 768] gives 307,200
                                                // bytes.
                                                val values = tensor.floatBuffer
                                                ByteBuffer
                                                    .allocate(values.remaining() * 4)
                                                    .order(ByteOrder.LITTLE_ENDIAN)
                                                    .apply { asFloatBuffer().put(values) }
                                                    .array()
                                            }
                                        // The file name must be <key>.bin, because validate opens
                                        // exactly that path.
                                        File(staging, "$key.bin").writeBytes(bytes)
                                        // The hash is computed over the same bytes that were
                                        // written, so validate can compare it directly.
                                        tensors.put(
                                            key,
                                            JSONObject()
                                                .put("shape", JSONArray(shape.toList()))
                                                .put(
                                                    "dtype",
                                                    if (key == "audio_tokens") "int64" else "float32",
                                                ).put("sha256", sha(bytes)),
                                        )
                                    }
                                }
                            }
                    }
            }
            control.check()
            WavFile.write(File(staging, "reference.wav"), pcm)
            val metadata =
                JSONObject()
                    .put("format", 1)
                    .put("id", id)
                    .put("name", cleanName)
                    .put("encoderSha256", VoiceEncoderPackage.HASH)
                    .put("method", "reference-conditioning-v1")
                    .put("sampleRate", VoicePcm.RATE)
                    .put("tensors", tensors)
                    .put("referenceSha256", sha(File(staging, "reference.wav").readBytes()))
            File(staging, "voice.json").writeText(metadata.toString(2))
            // Validating before the rename ensures that a directory only gets a voice- name after
            // it has passed the same checks available applies.
            validate(staging)
            control.check()
            val destination = File(root, "voice-$id")
            // renameTo returns false instead of throwing, so check turns a failed rename into an
            // IllegalStateException handled by the catch.
            check(staging.renameTo(destination)) { "Could not save the completed voice profile." }
            return validate(destination).also { staging.deleteRecursively() }
        } catch (error: Throwable) {
            // Cleanup runs for any failure, and the original error is rethrown unchanged.
            staging.deleteRecursively()
            throw error
        }
    }

    companion object {
        /**
         * The order here sets both the order of the writes in create and the order of the checks
         * in validate.
         */
        val KEYS =
            listOf(
                "audio_features",
                "audio_tokens",
                "speaker_embeddings",
                "speaker_features",
            )

        /**
         * "%02x" on a Byte gives two lowercase hex digits, with negative bytes offset by 256, so
         * every digest is 64 characters.
         */
        fun sha(data: ByteArray): String =
            MessageDigest
                .getInstance("SHA-256")
                .digest(data)
                .joinToString("") { "%02x".format(it) }

        fun validate(directory: File): VoiceProfile {
            val metadataFile = File(directory, "voice.json")
            // A missing file has length 0, so it fails here before any parsing happens.
            require(metadataFile.length() in 1L..16_384L) { "Invalid voice metadata." }
            val metadata = JSONObject(metadataFile.readText())
            require(
                metadata.getInt("format") == 1 &&
                    metadata.getString("encoderSha256") == VoiceEncoderPackage.HASH &&
                    metadata.getString("method") == "reference-conditioning-v1",
            ) {
                "Unsupported voice profile."
            }
            val id = metadata.getString("id")
            // A require without a message throws IllegalArgumentException with a generic text.
            require(Regex("[a-f0-9-]{36}").matches(id))
            require(metadata.getString("name").length in 1..80)
            KEYS.forEach { key ->
                val tensor = metadata.getJSONObject("tensors").getJSONObject(key)
                val shape = tensor.getJSONArray("shape")
                val values = LongArray(shape.length()) { index -> shape.getLong(index) }
                // Each stored tensor must match the encoder's expected layout.
                val valid =
                    when (key) {
                        "audio_features" -> values.size == 3 && values[0] == 1L && values[1] in 2..376L && values[2] == 768L
                        "audio_tokens" -> values.size == 2 && values[0] == 1L && values[1] in 1..250L
                        "speaker_embeddings" -> values.contentEquals(longArrayOf(1, 192))
                        else -> values.size == 3 && values[0] == 1L && values[1] in 1..500L && values[2] == 80L
                    }
                require(valid) { "Invalid voice tensor shape: $key." }
                val isTokens = key == "audio_tokens"
                require(tensor.getString("dtype") == if (isTokens) "int64" else "float32")
                val payload = File(directory, "$key.bin")
                // The element count is the product of the shape. For example, [1, 100, 768] gives
                // 76,800 elements.
                val elements = values.fold(1L, Long::times)
                // Checking the size before reading bounds how much is read. The shape limits keep
                // the product far from overflow.
                require(payload.length() == elements * if (isTokens) 8L else 4L) {
                    "Invalid voice tensor size."
                }
                val bytes = payload.readBytes()
                require(sha(bytes) == tensor.getString("sha256")) { "Voice checksum failed." }
                val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                if (isTokens) {
                    val tokens = buffer.asLongBuffer()
                    while (tokens.hasRemaining()) {
                        // Every stored token must lie in 0..6,560 inclusive.
                        require(tokens.get() in 0L..6_560L) { "Invalid reference speech tokens." }
                    }
                } else {
                    val features = buffer.asFloatBuffer()
                    while (features.hasRemaining()) {
                        // Any NaN or infinite feature value rejects the profile.
                        require(features.get().isFinite()) { "Invalid voice features." }
                    }
                }
            }
            // The profile is built from the directory and the metadata already parsed, so the
            // files are not read again.
            return VoiceProfile(directory, id, metadata.getString("name"), metadata)
        }
    }
}
