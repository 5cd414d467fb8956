/*
 * Turns text into float audio samples with two ONNX Runtime graphs. The language graph produces
 * speech tokens one step at a time from text and voice embeddings, and the decoder graph turns
 * those tokens plus stored speaker tensors into samples. Graphs, tensors and embedding tables come
 * from the pack directory, and voice tensors come from an optional voice directory. preload can
 * keep sessions open, cache tensors, memory-map the embedding tables and compute the voice
 * key/value prefix once, and generateWithDelivery then reuses all of these. Public methods lock
 * the engine, so generation, voice changes and close never overlap, and selectVoice and close both
 * reset the preloaded state.
 */
package com.velneria.speech.engine

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.LongBuffer
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import org.json.JSONObject
import kotlin.math.abs

/**
 * Sessions and caches are kept only when keepSessions is true and the manifest reports int8.
 * Otherwise each call opens and closes its own sessions, and threads must be 1 to 4 whenever a
 * session is created.
 */
class NanoEngine(
    private val directory: File,
    private val keepSessions: Boolean = false,
    private val threads: Int = 2,
    private var voiceDirectory: File? = null,
    private val reuseVoicePrefix: Boolean = true,
) : AutoCloseable {
    private val environment: OrtEnvironment = OrtEnvironment.getEnvironment()
    /**
     * model.json is read and parsed in the constructor, so a missing or malformed file makes
     * construction throw.
     */
    private val manifest: JSONObject = JSONObject(File(directory, "model.json").readText())
    private val profile = PackManifest(manifest)
    private var voice: VoiceProfile? = voiceDirectory?.let(VoiceProfiles::validate)
    private val tokenizer: GptTokenizer = GptTokenizer(directory)
    private val retainedSessions = mutableMapOf<String, OrtSession>()
    /**
     * Filled by preload; storedFloat and storedLong read these maps but never write to them.
     */
    private val floatData = mutableMapOf<String, FloatArray>()
    private val longData = mutableMapOf<String, LongArray>()
    private val embeddingData = mutableMapOf<String, MappedByteBuffer>()
    /**
     * Adds up the time spent creating sessions; generateWithDelivery reports the growth during one
     * call as load time.
     */
    private var loadNanos: Long = 0
    /**
     * Owned by the engine and closed only through clearVoicePrefix, because generation borrows its
     * tensors as past key/values.
     */
    private var voicePrefixState: OrtSession.Result? = null

    internal val cachedVoicePrefixFrames: Int
        get() = if (voicePrefixState != null) 376 else 0

    val loadedSessionCount: Int
        @Synchronized get() = retainedSessions.size

    var preloaded: Boolean = false
        private set

    private fun clearVoicePrefix() {
        voicePrefixState?.close()
        voicePrefixState = null
    }

    @Synchronized
    fun selectVoice(directory: File?) {
        // The new directory is validated before anything is cleared, so a failed validation leaves
        // the current voice untouched.
        if (voiceDirectory == directory) return
        val validated = directory?.let(VoiceProfiles::validate)
        clearVoicePrefix()
        voice = validated
        voiceDirectory = directory
        // Drops cached voice tensors so the next reads come from the new folder; pack-only entries
        // such as audio_tokens stay cached.
        VoiceProfiles.KEYS.forEach { floatData.remove(it); longData.remove(it) }
        preloaded = false
    }

    /**
     * Sessions are removed from the map as well as closed, so a later call recreates them through
     * withSession instead of using closed ones.
     */
    override fun close() {
        synchronized(this) {
            clearVoicePrefix()
            retainedSessions.values.forEach(OrtSession::close)
            retainedSessions.clear()
            floatData.clear()
            longData.clear()
            embeddingData.clear()
            preloaded = false
        }
    }

    @Synchronized
    fun preload(control: GenerationControl, status: (String) -> Unit): Boolean {
        control.check()
        // Nothing can be retained in this mode, so preloading has no effect and reports false.
        if (!keepSessions || !profile.isInt8) return false
        if (preloaded) return true
        try {
            status("Loading Balanced language model…")
            withSession(profile.languageGraph) { control.check() }
            status("Loading Balanced acoustic model…")
            withSession(profile.decoderGraph) { control.check() }
            status("Loading your voice and vocabulary…")
            listOf("audio_features", "speaker_embeddings", "speaker_features").forEach {
                control.check()
                floatData[it] = storedFloat(it)
            }
            longData["audio_tokens"] = storedLong("audio_tokens")
            listOf("text_embeddings", "speech_embeddings").forEach { name ->
                control.check()
                if (!embeddingData.containsKey(name)) {
                    RandomAccessFile(File(directory, "$name.bin"), "r").use { file ->
                        val mapped = file.channel.map(FileChannel.MapMode.READ_ONLY, 0, file.length())
                        mapped.order(ByteOrder.LITTLE_ENDIAN)
                        embeddingData[name] = mapped
                        mapped.load()
                    }
                }
            }
            control.check()
            if (reuseVoicePrefix) {
                status("Preparing your saved voice…")
                withSession(profile.languageGraph) { voicePrefix(it, control) }
            }
            preloaded = true
            return true
        } catch (e: Throwable) {
            close()
            throw e
        }
    }

    // Runs the stored voice frames through the language model once and keeps the resulting key/value cache.
    private fun voicePrefix(session: OrtSession, control: GenerationControl): OrtSession.Result? {
        if (!reuseVoicePrefix || !keepSessions || !profile.isInt8) return null
        // Only the first call pays for the prefix; later calls return the same Result object,
        // which callers must not close.
        voicePrefixState?.let { return it }
        val audio = storedFloat("audio_features")
        require(audio.size == 376 * 768)
        // Twelve layers times key and value give 24 empty past tensors with a sequence length of
        // zero.
        val past = List(24) { floatTensor(FloatArray(0), longArrayOf(1, 12, 0, 64)) }
        try {
            floatTensor(audio, longArrayOf(1, 376, 768)).use { input ->
                longTensor(LongArray(376) { 1L }, longArrayOf(1, 376)).use { mask ->
                    longTensor(LongArray(376) { it.toLong() }, longArrayOf(1, 376)).use { positions ->
                        val feeds = LinkedHashMap<String, OnnxTensor>()
                        feeds["inputs_embeds"] = input
                        feeds["attention_mask"] = mask
                        feeds["position_ids"] = positions
                        val outputs = LinkedHashSet<String>()
                        for (layer in 0 until 12) listOf("key", "value").forEachIndexed { index, side ->
                            feeds["past_key_values.$layer.$side"] = past[layer * 2 + index]
                            outputs.add("present.$layer.$side")
                        }
                        control.check()
                        val result = control.run(session, feeds, outputs)
                        // If cancellation arrives after the run, the fresh result is closed
                        // instead of being stored, so nothing leaks.
                        try {
                            control.check()
                            voicePrefixState = result
                        } catch (e: Throwable) {
                            result.close()
                            throw e
                        }
                    }
                }
            }
        } finally {
            // The empty past tensors are only needed for this one run; the stored Result holds its
            // own present tensors.
            past.forEach(OnnxTensor::close)
        }
        return voicePrefixState
    }

    private inline fun <T> withSession(name: String, block: (OrtSession) -> T): T =
        if (keepSessions && profile.isInt8) block(retainedSessions.getOrPut(name) { session(name) }) else session(name).use(block)

    private fun floatTensor(values: FloatArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(environment, FloatBuffer.wrap(values), shape)

    private fun longTensor(values: LongArray, shape: LongArray): OnnxTensor =
        OnnxTensor.createTensor(environment, LongBuffer.wrap(values), shape)

    /**
     * Trailing bytes that do not fill a float are dropped, so a 10-byte file gives 2 floats; voice
     * keys fall back to the pack directory when no voice is selected.
     */
    private fun storedFloat(name: String): FloatArray = floatData[name] ?: run {
        val folder = if (name in VoiceProfiles.KEYS) voiceDirectory ?: directory else directory
        val bytes = File(folder, "$name.bin").readBytes()
        FloatArray(bytes.size / 4).also {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it)
        }
    }

    private fun storedLong(name: String): LongArray = longData[name] ?: run {
        val folder = if (name in VoiceProfiles.KEYS) voiceDirectory ?: directory else directory
        val bytes = File(folder, "$name.bin").readBytes()
        LongArray(bytes.size / 8).also {
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asLongBuffer().get(it)
        }
    }

    private fun shape(name: String): LongArray {
        // A selected voice's manifest overrides the pack's tensor shapes.
        val source = voice?.manifest ?: manifest
        val values = source.getJSONObject("tensors").getJSONObject(name).getJSONArray("shape")
        return LongArray(values.length()) { values.getLong(it) }
    }

    private fun session(name: String): OrtSession = OrtSession.SessionOptions().use { options ->
        require(threads in 1..4)
        options.setIntraOpNumThreads(threads)
        options.setInterOpNumThreads(1)
        options.setCPUArenaAllocator(false)
        options.setMemoryPatternOptimization(false)
        options.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
        // Disabling spinning makes idle ORT threads wait instead of busy-looping.
        options.addConfigEntry("session.intra_op.allow_spinning", "0")
        options.addConfigEntry("session.inter_op.allow_spinning", "0")
        val started = System.nanoTime()
        environment.createSession(File(directory, "onnx/$name.onnx").absolutePath, options)
            .also { loadNanos += System.nanoTime() - started }
    }

    fun generate(
        text: String,
        control: GenerationControl,
        status: (String) -> Unit,
        firstLogits: ((FloatArray) -> Unit)? = null,
    ): Generation = synchronized(this) {
        // The lock is reentrant, so holding it here and again in generateWithDelivery does not
        // block.
        generateWithDelivery(text, VoiceDelivery.Natural, control, status, firstLogits)
    }

    @Synchronized
    fun generateWithDelivery(
        text: String,
        delivery: VoiceDelivery,
        control: GenerationControl,
        status: (String) -> Unit,
        firstLogits: ((FloatArray) -> Unit)? = null,
    ): Generation {
        val started = System.nanoTime()
        val loadingBefore = loadNanos
        val spoken = delivery.prompt(text)
        val textTokens = tokenizer.encode(spoken)
        // Throws IllegalArgumentException when the prompt encodes to no tokens or to more than
        // 180.
        require(textTokens.size in 1..180) { "Use a shorter English sentence." }
        val generated = ArrayList<Int>()
        val sampler = TokenSampler()
        status("Loading Nano language model…")
        control.check()
        RandomAccessFile(File(directory, "speech_embeddings.bin"), "r").use { speech ->
        RandomAccessFile(File(directory, "text_embeddings.bin"), "r").use { textEmbeddings ->
            val prefillEmbeddings =
                textTokens.flatMap { embedding(textEmbeddings, it.toInt(), "text_embeddings").asIterable() }.toFloatArray() +
                    embedding(speech, 6561, "speech_embeddings")
            control.check()

        withSession(profile.languageGraph) { language ->
            val cachedVoice = voicePrefix(language, control)
            // With a cached prefix, the audio rows are already in the key/value cache and
            // positions start at 376; without it, the audio rows are prepended and positions start
            // at 0.
            val embeds = if (cachedVoice != null) prefillEmbeddings else storedFloat("audio_features") + prefillEmbeddings
            val past = if (cachedVoice == null) List(24) { floatTensor(FloatArray(0), longArrayOf(1, 12, 0, 64)) } else emptyList()
            var presentState: OrtSession.Result? = null
            var offset = if (cachedVoice != null) 376L else 0L
            var stopped = false
            try {
                for (step in 0 until 512) {
                    control.check()
                    if (step % 10 == 0) status("Generating speech · $step tokens")
                    // After the first step, only the embedding of the last generated token is fed,
                    // relying on the cache for everything earlier.
                    val next = if (step == 0) embeds else embedding(speech, generated.last(), "speech_embeddings")
                    val length = next.size / 768
                    floatTensor(next, longArrayOf(1, length.toLong(), 768)).use { input ->
                        val attentionLength = offset + length
                        longTensor(LongArray(attentionLength.toInt()) { 1L }, longArrayOf(1, attentionLength)).use { mask ->
                            longTensor(LongArray(length) { offset + it }, longArrayOf(1, length.toLong())).use { positions ->
                                val feeds = LinkedHashMap<String, OnnxTensor>()
                                feeds["inputs_embeds"] = input
                                feeds["attention_mask"] = mask
                                feeds["position_ids"] = positions
                                // Reuse the previous step's cache, else the saved voice cache, else an empty one.
                                for (layer in 0 until 12) listOf("key", "value").forEachIndexed { index, side ->
                                    val slot = layer * 2 + index
                                    feeds["past_key_values.$layer.$side"] =
                                        presentState?.get("present.$layer.$side")?.get() as? OnnxTensor
                                            ?: cachedVoice?.get("present.$layer.$side")?.get() as? OnnxTensor
                                            ?: past[slot]
                                }
                                // The previous result is closed only after this run, because its
                                // present tensors were this run's past inputs.
                                val current = control.run(language, feeds)
                                presentState?.close()
                                presentState = current
                                val logits = (current["logits"].get() as OnnxTensor).floatBuffer.let { buffer ->
                                    buffer.position(buffer.limit() - 6563)
                                    FloatArray(6563).also(buffer::get)
                                }
                                if (step == 0) firstLogits?.invoke(logits)
                                // At step 0 the sampler is given 6561 as its history, and after
                                // that the tokens generated so far.
                                val token = sampler.next(logits, if (step == 0) listOf(6561) else generated)
                                // 6562 marks the end of speech.
                                if (token == 6562) {
                                    stopped = true
                                } else {
                                    generated.add(token)
                                }
                            }
                        }
                    }
                    offset += length
                    if (stopped) break
                }
            } finally {
                presentState?.close()
                past.forEach(OnnxTensor::close)
            }
            // Reaching 512 steps without the end token counts as failure, even though tokens were
            // produced.
            require(stopped) { "The sentence exceeded the prototype's speech limit. Try shorter text." }
        }
        }
        }
        control.check()
        require(generated.isNotEmpty()) { "No speech was generated. Try another sentence." }
        status("Loading acoustic decoder…")
        val audioTokens = storedLong("audio_tokens")
        // With 100 stored audio tokens and 50 generated tokens below 6561, the decoder gets 100 +
        // 50 + 3 = 153 tokens; any generated values of 6561 or more are dropped here.
        val combined = audioTokens + generated.filter { it < 6561 }.map(Int::toLong).toLongArray() + longArrayOf(4299, 4299, 4299)
        val audio = withSession(profile.decoderGraph) { decoder ->
            control.check()
            status("Creating the recording…")
            longTensor(combined, longArrayOf(1, combined.size.toLong())).use { tokens ->
            floatTensor(storedFloat("speaker_embeddings"), shape("speaker_embeddings")).use { speaker ->
            floatTensor(storedFloat("speaker_features"), shape("speaker_features")).use { features ->
                control.run(decoder, mapOf(
                    "speech_tokens" to tokens,
                    "speaker_embeddings" to speaker,
                    "speaker_features" to features,
                )).use { result ->
                    val buffer = (result[0] as OnnxTensor).floatBuffer
                    FloatArray(buffer.remaining()).also(buffer::get)
                }
            }
            }
            }
        }
        control.check()
        // Rejects output that is empty, has a non-finite sample, or has no sample above 0.0001 in
        // magnitude.
        require(audio.isNotEmpty() && audio.all { it.isFinite() && abs(it) <= Float.MAX_VALUE } && audio.any { abs(it) > 0.0001f }) {
            "The model returned empty or invalid audio."
        }
        // Elapsed time and session-load time are converted from nanoseconds to seconds.
        return Generation(audio, generated.size, (System.nanoTime() - started) / 1_000_000_000.0, (loadNanos - loadingBefore) / 1_000_000_000.0, generated.toIntArray())
    }

    private fun embedding(file: RandomAccessFile, token: Int, name: String): FloatArray {
        // Each row is 768 * 4 = 3072 bytes, so token 5 needs a file of at least 18432 bytes and
        // starts at byte 15360.
        require(token >= 0 && (token + 1L) * 768 * 4 <= file.length()) { "Invalid embedding token." }
        embeddingData[name]?.let { mapped ->
            val view = mapped.duplicate().order(ByteOrder.LITTLE_ENDIAN)
            view.position(token * 768 * 4)
            return FloatArray(768).also(view.asFloatBuffer()::get)
        }
        val row = ByteArray(768 * 4)
        // Without a preloaded mapping, the row is read straight from the open file.
        file.seek(token.toLong() * row.size)
        file.readFully(row)
        return FloatArray(768).also { ByteBuffer.wrap(row).order(ByteOrder.LITTLE_ENDIAN).asFloatBuffer().get(it) }
    }
}
