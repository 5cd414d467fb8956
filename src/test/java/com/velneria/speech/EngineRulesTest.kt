package com.velneria.speech

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.engine.PackManifest
import com.velneria.speech.engine.PassagePlaybackBuffer
import com.velneria.speech.engine.RecordingIdentity
import com.velneria.speech.engine.SpeechPassage
import com.velneria.speech.engine.SpeechText
import com.velneria.speech.engine.SpeechTiming
import com.velneria.speech.engine.VoiceDelivery
import com.velneria.speech.engine.VoicePcm
import com.velneria.speech.engine.VoiceProfiles
import com.velneria.speech.stubs.NanoPacks
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.zip.ZipInputStream

/** The engine's rules that the speech and voice jobs rest on. */
@RunWith(AndroidJUnit4::class)
class EngineRulesTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun speechTextNormalizesSpacingPunctuationAndEnding() {
        assertEquals("Hello there friend.", SpeechText.normalize("  hello   there\n\tfriend "))
        assertEquals("Wait, what - now - \"quoted\" 'single', fine.",
            SpeechText.normalize("wait\u2026what \u2014 now \u2013 \u201cquoted\u201d \u2018single\u2019 , fine"))
        assertEquals("Note, this.", SpeechText.normalize("Note: this"))
        listOf("Done!", "Really?", "End.").forEach { assertEquals(it, SpeechText.normalize(it)) }
        refuses("Enter an English sentence first.") { SpeechText.normalize(" \n ") }
        refuses("Use up to 240 characters in this prototype.") { SpeechText.normalize("a".repeat(241)) }
    }

    @Test
    fun recordingKeyIsHexAndFollowsTextVoiceAndDelivery() {
        val model = folder.newFolder("model").apply { File(this, "model.json").writeText("{\"id\":1}") }
        val voice = folder.newFolder("voice").apply { File(this, "voice.json").writeText("{\"id\":2}") }
        val key = RecordingIdentity.key(model, "Hello there.")
        assertTrue(key, Regex("[a-f0-9]{64}").matches(key))
        assertEquals(key, RecordingIdentity.key(model, "Hello there."))
        val others = listOf(RecordingIdentity.key(model, "Hello here."), RecordingIdentity.key(model, "Hello there.", voice),
            RecordingIdentity.key(model, "Hello there.", delivery = VoiceDelivery.Warm), RecordingIdentity.key(model, "Long. ".repeat(30)))
        assertEquals(5, (others + key).toSet().size)
    }

    @Test
    fun passageSplitKeepsPartBounds() {
        val text = "  " + "Words that run on and on. ".repeat(40) + "\uD83D\uDE00".repeat(100)
        val parts = SpeechPassage.split(text)
        assertTrue(parts.first().text.length <= 110 && parts.drop(1).all { it.text.length <= 160 })
        parts.forEach { part ->
            assertEquals(text.substring(part.start, part.end), part.text)
            assertFalse(part.text.first().isWhitespace() || part.text.last().isWhitespace() || part.text.last().isHighSurrogate())
        }
        assertEquals(text.trimEnd().length, parts.last().end)
        refuses("Enter some English text first.") { SpeechPassage.split("   ") }
        refuses("Read documents in sections of up to 50000 characters.") { SpeechPassage.split("a".repeat(50_001)) }
    }

    @Test
    fun playbackStartsOnceBufferCoversTheRestOrAtTheLastPart() {
        val parts = SpeechPassage.split("Part one is here. ".repeat(30))
        assertEquals(4, parts.size)
        val slow = PassagePlaybackBuffer(parts)
        assertFalse(slow.partReady(1.0, 0.1))
        assertFalse(slow.partReady(1.0, 20.0))
        assertFalse(slow.partReady(1.0, 0.1))
        assertTrue(slow.partReady(1.0, 0.1))
        val fast = PassagePlaybackBuffer(parts)
        assertFalse(fast.partReady(5.0, 0.1))
        assertTrue(fast.partReady(5.0, 0.1))
        assertTrue(fast.partReady(0.1, 50.0))
    }

    @Test
    fun timingReadDropsInvalidSegments() {
        fun read(vararg parts: List<Number>) = SpeechTiming.read(JSONArray(parts.map {
            JSONObject().put("start", it[0]).put("end", it[1]).put("seconds", it[2]).put("duration", it[3])
        }), 20)
        assertEquals(listOf(SpeechTiming(0, 10, 0.0, 1.0), SpeechTiming(10, 20, 1.0, 2.0)), read(listOf(0, 10, 0, 1), listOf(10, 20, 1, 2)))
        assertTrue(read(listOf(0, 10, 0, 1), listOf(5, 20, 1, 2)).isEmpty())
        assertTrue(read(listOf(0, 10, 0, 2), listOf(10, 20, 1, 2)).isEmpty())
        assertTrue(read(listOf(0, 21, 0, 1)).isEmpty())
        assertTrue(read(listOf(3, 3, 0, 1)).isEmpty())
        assertTrue(read(listOf(0, 5, -1, 1)).isEmpty())
        assertTrue(read(listOf(0, 5, 0, 0)).isEmpty())
        assertTrue(SpeechTiming.read(null, 20).isEmpty())
    }

    @Test
    fun voicePcmReadsOnlyClearPcmSpeech() {
        val prepared = VoicePcm.read(Files.wav(folder.newFile(), 8.0, rate = 48_000, channels = 2))
        assertEquals(8 * 24_000, prepared.size)
        assertEquals(15 * 24_000, VoicePcm.read(Files.wav(folder.newFile(), 19.0)).size)
        fun damaged(offset: Int, value: Int) = Files.wav(folder.newFile(), 8.0).apply {
            writeBytes(readBytes().also { it[offset] = value.toByte() })
        }
        refuses("Choose an uncompressed PCM WAV file.") { VoicePcm.read(damaged(0, 'X'.code)) }
        refuses("Choose a WAV recording.") { VoicePcm.read(damaged(8, 'X'.code)) }
        refuses("Export the sample as 16-bit PCM WAV.") { VoicePcm.read(damaged(20, 3)) }
        refuses("Use mono/stereo 16-bit PCM WAV, 8–48 kHz.") { VoicePcm.read(damaged(34, 8)) }
        refuses("The WAV recording is incomplete.") { VoicePcm.read(damaged(43, 0x7f)) }
        refuses("Use 6–20 seconds of clear speech from one speaker.") { VoicePcm.read(Files.wav(folder.newFile(), 5.0)) }
        refuses("The sample is silent, too quiet or clipped. Record clear speech without music.") {
            VoicePcm.read(Files.wav(folder.newFile(), 8.0, level = 0.0))
        }
        refuses("Use a finite 6–20 second speech sample.") { VoicePcm.prepare(FloatArray(100_000) { 0.1f }, 4_000) }
        refuses("The first fifteen seconds contain too little speech. Record a shorter clear sample.") {
            VoicePcm.prepare(FloatArray(20 * 24_000) { if (it > 15 * 24_000) 0.5f else 0f }, 24_000)
        }
    }

    @Test
    fun packManifestRefusesWhatIsNotTheNanoPack() {
        val source = ZipInputStream(NanoPacks.zip(NanoPacks.FP32).inputStream()).use { it.nextEntry; String(it.readBytes()) }
        fun manifest(change: JSONObject.() -> Unit) = PackManifest(JSONObject(source).apply(change))
        fun file(json: JSONObject, path: String) = json.getJSONArray("files").let { files ->
            (0 until files.length()).map(files::getJSONObject).first { it.getString("path") == path }
        }
        assertEquals("Nano Original (FP32)", manifest {}.label)
        refuses("This is not a supported Nano pack.") { manifest { put("format", 2) } }
        refuses("This is not a supported Nano pack.") { manifest { put("id", "speech-nano-int4-v1") } }
        refuses("Wrong Nano revision.") { manifest { put("sourceRevision", "0".repeat(40)) } }
        refuses("The model pack has missing or unexpected files.") { manifest { getJSONArray("files").remove(0) } }
        refuses("The model pack has missing, duplicate or unexpected files.") {
            manifest { file(this, "LICENSE").put("path", "vocab.json") }
        }
        refuses("Invalid model file metadata.") { manifest { file(this, "LICENSE").put("sha256", "ABC") } }
        refuses("Invalid model file metadata.") { manifest { file(this, "LICENSE").put("bytes", 0) } }
        refuses("Model pack is too large.") {
            manifest { listOf("LICENSE", "vocab.json").forEach { file(this, it).put("bytes", 950_000_000) } }
        }
        refuses("Invalid voice tensor shape.") {
            manifest { getJSONObject("tensors").getJSONObject("audio_tokens").put("shape", JSONArray(listOf(1, 251))) }
        }
        refuses("Invalid voice tensor type.") {
            manifest { getJSONObject("tensors").getJSONObject("audio_tokens").put("dtype", "int32") }
        }
        refuses("Voice tensor size mismatch.") { manifest { file(this, "speaker_embeddings.bin").put("bytes", 767) } }
    }

    @Test
    fun voiceProfileValidateRefusesDamagedVoices() {
        fun voice(tokens: Long = 5, feature: Float = 0.5f, change: JSONObject.() -> Unit = {}): File {
            val directory = folder.newFolder()
            val tensors = JSONObject()
            mapOf("audio_features" to listOf(1, 376, 768), "audio_tokens" to listOf(1, 250),
                "speaker_embeddings" to listOf(1, 192), "speaker_features" to listOf(1, 100, 80)).forEach { (key, shape) ->
                val count = shape.reduce(Int::times)
                val isTokens = key == "audio_tokens"
                val bytes = ByteBuffer.allocate(count * if (isTokens) 8 else 4).order(ByteOrder.LITTLE_ENDIAN)
                    .apply { repeat(count) { if (isTokens) putLong(tokens) else putFloat(feature) } }.array()
                File(directory, "$key.bin").writeBytes(bytes)
                tensors.put(key, JSONObject().put("shape", JSONArray(shape)).put("dtype", if (isTokens) "int64" else "float32")
                    .put("sha256", VoiceProfiles.sha(bytes)))
            }
            File(directory, "voice.json").writeText(JSONObject().put("format", 1).put("id", UUID.randomUUID().toString())
                .put("name", "Ana").put("encoderSha256", "160846baa7c3f05711c36ac8f7a6f289d56bf6a49c1a52d2fae06681e48ae929")
                .put("method", "reference-conditioning-v1").put("tensors", tensors).apply(change).toString())
            return directory
        }
        assertEquals("Ana", VoiceProfiles.validate(voice()).name)
        refuses("Invalid voice metadata.") { VoiceProfiles.validate(voice { put("padding", "x".repeat(16_384)) }) }
        refuses("Unsupported voice profile.") { VoiceProfiles.validate(voice { put("encoderSha256", "0".repeat(64)) }) }
        refuses("Invalid voice tensor shape: audio_features.") {
            VoiceProfiles.validate(voice { getJSONObject("tensors").getJSONObject("audio_features").put("shape", JSONArray(listOf(1, 377, 768))) })
        }
        refuses("Invalid voice tensor size.") {
            VoiceProfiles.validate(voice().apply { File(this, "speaker_embeddings.bin").appendBytes(ByteArray(4)) })
        }
        refuses("Voice checksum failed.") {
            VoiceProfiles.validate(voice().apply { File(this, "speaker_embeddings.bin").writeBytes(ByteArray(768)) })
        }
        refuses("Invalid reference speech tokens.") { VoiceProfiles.validate(voice(tokens = 6_561)) }
        refuses("Invalid voice features.") { VoiceProfiles.validate(voice(feature = Float.NaN)) }
    }
}
