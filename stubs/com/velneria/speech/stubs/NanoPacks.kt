// Stand-in for the vendor's Nano model packs and voice encoder, which can't be had here: small
// working packs whose tiny ONNX graphs have the real input and output names and shapes, and a
// voice encoder graph that computes the four voice tensors from the audio.
package com.velneria.speech.stubs

import com.velneria.speech.engine.VoiceProfiles
import com.velneria.speech.stubs.OnnxGraph.Companion.FLOAT
import com.velneria.speech.stubs.OnnxGraph.Companion.INT64
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object NanoPacks {
    const val INT8 = "speech-nano-int8-v1"
    const val FP32 = "speech-nano-fp32-v1"
    private const val REVISION = "71ccd1d0081b430592cea481f4307e764e07bc64"
    private const val ENCODER_REVISION = "851210533a5bcb4ad78e3ada6d527482dd1a31e7"
    private const val ENCODER_SIZE = 552_215_036L
    private const val ENCODER_HASH = "160846baa7c3f05711c36ac8f7a6f289d56bf6a49c1a52d2fae06681e48ae929"

    /** Text rows carry 1 in this column, so the language model can count the text it was given. */
    private const val TEXT_MARK = 2

    private val root = File("target/stand-ins")

    /** The pack ZIP for id, built once. */
    @Synchronized
    fun zip(id: String): File = File(root, "$id.zip").also { if (!it.isFile) pack(id, it) }

    /** The voice encoder ZIP as the vendor lays it out: encoder.json, the graph, LICENSE. */
    @Synchronized
    fun encoderZip(): File = File(root, "speech-encoder.zip").also { zip ->
        if (zip.isFile) return@also
        zip.parentFile.mkdirs()
        ZipOutputStream(zip.outputStream()).use { out ->
            out.entry("encoder.json", JSONObject().put("format", 1).put("revision", ENCODER_REVISION)
                .put("sampleRate", 24_000).toString().toByteArray())
            out.entry("speech_encoder.onnx", encoder().bytes())
            out.entry("LICENSE", "Stand-in voice encoder for tests.\n".toByteArray())
        }
    }

    /**
     * Puts the encoder where a finished import would have left it, padded to the pinned size by a
     * doc_string of zero bytes (sparse on disk).
     */
    fun installEncoder(filesDir: File) {
        val file = File(filesDir, "voice-encoder/encoder-$ENCODER_HASH/speech_encoder.onnx")
        file.parentFile.mkdirs()
        val model = encoder().bytes()
        // Field 6 (doc_string) of ModelProto: its tag, its length as a five-byte varint, the zeros.
        val length = ENCODER_SIZE - model.size - 6
        val varint = ByteArray(5) { (((length ushr (7 * it)) and 0x7f) or (if (it < 4) 0x80 else 0)).toByte() }
        RandomAccessFile(file, "rw").use {
            it.setLength(0)
            it.write(model)
            it.write(0x32)
            it.write(varint)
            it.setLength(ENCODER_SIZE)
        }
    }

    private fun pack(id: String, zip: File) {
        val int8 = id == INT8
        val folder = File(root, id).apply { deleteRecursively(); mkdirs() }
        val random = Random(if (int8) 8 else 32)
        val files = linkedMapOf<String, ByteArray>()
        files["LICENSE"] = "Stand-in Nano pack for tests.\n".toByteArray()
        // Byte-level vocabulary: every byte is a token of its own, so any text encodes.
        val byteChars = byteChars()
        files["vocab.json"] = JSONObject((0..255).associate { byteChars.getValue(it).toString() to it }).toString().toByteArray()
        files["merges.txt"] = "#version: stand-in\n".toByteArray()
        files["added_tokens.json"] = "{}".toByteArray()
        files["tokenizer-tests.json"] = JSONArray().put(JSONObject().put("text", "Hi.")
            .put("ids", JSONArray("Hi.".toByteArray().map { it.toInt() }))).toString().toByteArray()
        files["text_embeddings.bin"] = floats(256 * 768) { if (it % 768 == TEXT_MARK) 1f else random.nextFloat() - 0.5f }
        files["speech_embeddings.bin"] = floats(6563 * 768) { if (it % 768 == TEXT_MARK) 0f else random.nextFloat() - 0.5f }
        files["audio_features.bin"] = floats(376 * 768) { if (it % 768 == TEXT_MARK) 0f else random.nextFloat() * 0.2f }
        files["audio_tokens.bin"] = ByteBuffer.allocate(250 * 8).order(ByteOrder.LITTLE_ENDIAN)
            .apply { repeat(250) { putLong(random.nextInt(6561).toLong()) } }.array()
        files["speaker_embeddings.bin"] = floats(192) { random.nextFloat() }
        files["speaker_features.bin"] = floats(500 * 80) { random.nextFloat() }
        val language = if (int8) "language_model_int8_mixed" else "language_model"
        val decoder = if (int8) "conditional_decoder_int8" else "conditional_decoder"
        val decoderData = if (int8) "$decoder.onnx.data" else "$decoder.onnx_data"
        languageModel(if (int8) "$language.onnx.data" else null, random).save(File(folder, "onnx/$language.onnx"))
        decoder(decoderData).save(File(folder, "onnx/$decoder.onnx"))
        listOfNotNull("$language.onnx", "$language.onnx.data".takeIf { int8 }, "$decoder.onnx", decoderData)
            .forEach { files["onnx/$it"] = File(folder, "onnx/$it").readBytes() }
        val tensors = JSONObject()
        mapOf("audio_features" to listOf(1, 376, 768), "audio_tokens" to listOf(1, 250),
            "speaker_embeddings" to listOf(1, 192), "speaker_features" to listOf(1, 500, 80)).forEach { (name, shape) ->
            tensors.put(name, JSONObject().put("shape", JSONArray(shape))
                .put("dtype", if (name == "audio_tokens") "int64" else "float32"))
        }
        val manifest = JSONObject().put("format", 1).put("id", id).put("sourceRevision", REVISION)
            .put("files", JSONArray(files.map { (path, bytes) ->
                JSONObject().put("path", path).put("bytes", bytes.size).put("sha256", VoiceProfiles.sha(bytes))
            })).put("tensors", tensors)
        ZipOutputStream(zip.outputStream()).use { out ->
            out.entry("model.json", manifest.toString(2).toByteArray())
            files.forEach { (path, bytes) -> out.entry(path, bytes) }
        }
    }

    /**
     * Language model: present.* is the cache with this step's rows appended; the logits of each
     * row peak on a token computed from that row, until as many tokens as an eighth of the text
     * rows, plus two, have been made, and then on the stop id 6562.
     */
    private fun languageModel(dataFile: String?, random: Random): OnnxGraph = OnnxGraph(dataFile).apply {
        input("inputs_embeds", FLOAT, 1L, "length", 768L)
        input("attention_mask", INT64, 1L, "total")
        input("position_ids", INT64, 1L, "length")
        val rows = node("Transpose", node("Reshape", "inputs_embeds", longs(1, -1, 12, 64)),
            attributes = mapOf("perm" to longArrayOf(0, 2, 1, 3)))
        for (layer in 0 until 12) for (side in listOf("key", "value")) {
            input("past_key_values.$layer.$side", FLOAT, 1L, 12L, "past", 64L)
            output("present.$layer.$side", FLOAT, 1L, 12L, "total", 64L)
            node("Concat", "past_key_values.$layer.$side", rows, output = "present.$layer.$side",
                attributes = mapOf("axis" to 2))
        }
        output("logits", FLOAT, 1L, "length", 6563L)
        // Text rows seen so far (the cache holds every row), and tokens made after the prompt.
        val mark = node("Slice", "present.0.key", longs(0, TEXT_MARK.toLong()), longs(1, TEXT_MARK + 1L), longs(1, 3))
        val text = node("Cast", node("Round", node("ReduceSum", mark, attributes = mapOf("keepdims" to 0))),
            attributes = mapOf("to" to INT64))
        val total = node("Gather", node("Shape", "attention_mask"), scalar(1L))
        val made = node("Sub", node("Sub", total, scalar(377L)), text)
        val stop = node("Not", node("Less", made, node("Add", node("Div", text, scalar(8L)), scalar(2L))))
        val weights = floats(*FloatArray(768) { random.nextFloat() - 0.5f }, weight = true)
        val score = node("ReduceSum", node("Mul", "inputs_embeds", weights), longs(-1), attributes = mapOf("keepdims" to 0))
        val token = node("Mod", node("Cast", node("Floor", node("Mul", node("Abs", score), scalar(1000f))),
            attributes = mapOf("to" to INT64)), scalar(6561L))
        node("OneHot", node("Where", stop, scalar(6562L), token), scalar(6563L), floats(0f, 50f),
            output = "logits", attributes = mapOf("axis" to -1))
    }

    /** Decoder: 96 samples of a tone for each speech token, shaped by the token and the speaker. */
    private fun decoder(dataFile: String): OnnxGraph = OnnxGraph(dataFile).apply {
        input("speech_tokens", INT64, 1L, "tokens")
        input("speaker_embeddings", FLOAT, 1L, 192L)
        input("speaker_features", FLOAT, 1L, "frames", 80L)
        output("waveform", FLOAT, 1L, "samples")
        val speaker = node("Add", node("ReduceMean", "speaker_embeddings", attributes = mapOf("keepdims" to 0)),
            node("ReduceMean", "speaker_features", attributes = mapOf("keepdims" to 0)))
        val phase = node("Add", node("Mul", node("Cast", "speech_tokens", attributes = mapOf("to" to FLOAT)), scalar(0.37f)), speaker)
        val level = node("Unsqueeze", node("Mul", node("Sin", phase), scalar(0.3f)), longs(2))
        val carrier = floats(*FloatArray(96) { kotlin.math.sin(2 * Math.PI * 4 * it / 96).toFloat() }, weight = true)
        node("Reshape", node("Mul", level, carrier), longs(1, -1), output = "waveform")
    }

    /** Voice encoder: the voice tensors from frame levels of the first five seconds of audio. */
    private fun encoder(): OnnxGraph = OnnxGraph().apply {
        input("audio_values", FLOAT, 1L, "samples")
        fun frames(samples: Long, vararg shape: Long) =
            node("Reshape", node("Slice", "audio_values", longs(0), longs(samples), longs(1)), longs(*shape))
        fun mean(value: String, axis: Long, keep: Int) =
            node("ReduceMean", value, attributes = mapOf("axes" to longArrayOf(axis), "keepdims" to keep))
        val speech = frames(120_320, 1, 376, 320)
        val basis = floats(*FloatArray(768) { if (it == TEXT_MARK) 0f else kotlin.math.cos(it * 0.1f) })
        output("audio_features", FLOAT, 1L, 376L, 768L)
        node("Mul", node("Sqrt", mean(node("Mul", speech, speech), 2, 1)), basis, output = "audio_features")
        output("audio_tokens", INT64, 1L, 250L)
        val levels = mean(node("Abs", frames(120_000, 1, 250, 480)), 2, 0)
        node("Mod", node("Cast", node("Floor", node("Mul", levels, scalar(100_000f))), attributes = mapOf("to" to INT64)),
            scalar(6561L), output = "audio_tokens")
        output("speaker_embeddings", FLOAT, 1L, 192L)
        val speaker = frames(115_200, 1, 192, 600)
        node("Identity", mean(node("Mul", speaker, speaker), 2, 0), output = "speaker_embeddings")
        output("speaker_features", FLOAT, 1L, 100L, 80L)
        node("Identity", mean(node("Abs", frames(120_000, 1, 100, 80, 15)), 3, 0), output = "speaker_features")
    }

    private fun byteChars(): Map<Int, Char> {
        val printable = (33..126) + (161..172) + (174..255)
        var extra = 0
        return (0..255).associateWith { if (it in printable) it.toChar() else (256 + extra++).toChar() }
    }

    private fun floats(count: Int, value: (Int) -> Float): ByteArray =
        ByteBuffer.allocate(count * 4).order(ByteOrder.LITTLE_ENDIAN).apply { repeat(count) { putFloat(value(it)) } }.array()

    private fun ZipOutputStream.entry(name: String, bytes: ByteArray) {
        putNextEntry(ZipEntry(name))
        write(bytes)
        closeEntry()
    }
}
