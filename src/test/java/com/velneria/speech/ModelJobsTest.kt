/*
 * Tests each model job by driving the Compose screen on a Robolectric phone: importing Nano pack
 * ZIPs, switching between installed models, generating and streaming speech, replaying, saving,
 * deleting and comparing recordings. Every test first imports at least one pack with importPack,
 * because the later jobs act on the current model. The helpers differ in how they wait. importPack
 * and generate return once the shared model is no longer busy. play also advances the main
 * looper's clock, which lets playback move forward. All state is read from SpeechApplication's
 * model, and the Phone and screen rules rebuild that model for each test.
 */
package com.velneria.speech

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.engine.SpeechPassage
import com.velneria.speech.stubs.NanoPacks
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/** The model jobs, run through the screen with the stand-in Nano packs. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class ModelJobsTest : ScreenTest() {

    /**
     * Waits for any earlier job, such as start-up, to finish before tapping, so the import starts
     * only once the model reports idle. pick then waits for both busy and preloading to clear.
     */
    private fun importPack(id: String) {
        phone.settle(screen) { !model.busy }
        pick("Import model", NanoPacks.zip(id))
    }

    /**
     * Returns once generation is no longer busy. Streaming playback may still be running, so tests
     * that check what was heard call play afterwards.
     */
    private fun generate(text: String) {
        type(text)
        click("Generate speech")
        phone.settle(screen) { !model.busy }
    }

    /** Lets the phone's clock run in steps of 100 ms until the condition holds. */
    private fun play(until: () -> Boolean, each: () -> Unit = {}) = phone.settle(screen) {
        // Each pass moves the main looper's clock forward by 100 ms, so posted playback callbacks
        // and media player progress run. It then calls each, for sampling, before checking until.
        // Phone.settle's 60-second real-time limit still ends a loop that never completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        each()
        until()
    }

    @Test
    fun importsModelZipAndRefusesDamagedOne() {
        phone.settle(screen) { !model.busy }
        // Reversing vocab.json keeps its length but changes its bytes, so the import gets past any
        // size check and must fail on the checksum.
        val damaged = Files.rezip(NanoPacks.zip(NanoPacks.INT8), File(phone.app.cacheDir, "damaged.zip")) { name, bytes ->
            name to if (name == "vocab.json") bytes.reversedArray() else bytes
        }
        pick("Import model", damaged)
        screen.onNodeWithText("Checksum failed for vocab.json. Copy the model ZIP again.").assertExists()
        // The intact pack imported right after the refusal must load, which shows the failed
        // import left nothing that blocks a later one.
        pick("Import model", NanoPacks.zip(NanoPacks.INT8))
        assertEquals(NanoPacks.INT8, model.modelId)
        assertEquals("Ready · model and voice loaded", model.status)
    }

    @Test
    fun choosesAmongInstalledModels() {
        importPack(NanoPacks.INT8)
        importPack(NanoPacks.FP32)
        // The expected list order is FP32 then INT8, and the pack imported last becomes the
        // current model.
        assertEquals(listOf(NanoPacks.FP32, NanoPacks.INT8), model.models.map { it.id })
        assertEquals(NanoPacks.FP32, model.modelId)
        click("Nano Balanced (INT8)")
        // A switch is finished only when preloading has also cleared, so waiting on busy alone is
        // not enough.
        phone.settle(screen) { !model.busy && !model.preloading }
        assertEquals(NanoPacks.INT8, model.modelId)
        assertEquals("Nano Balanced (INT8)", model.engineLabel)
    }

    @Test
    fun generatesPassageInStreamedPartsAndReplaysFromCache() {
        importPack(NanoPacks.INT8)
        // Twelve copies of a 27-character sentence, trimmed, give 323 characters. The summary
        // check below expects them to be generated in 3 parts.
        val passage = "Speech runs on this phone. ".repeat(12).trim()
        generate(passage)
        val spoken = mutableSetOf<Int>()
        // highlightStart is sampled only while playing. The set must then equal the start offsets
        // that SpeechPassage.split gives, which proves every streamed part was heard.
        play({ !model.streaming }) { if (model.playing) spoken += model.highlightStart }
        assertEquals(SpeechPassage.split(passage).map { it.start }.toSet(), spoken)
        val recording = model.recordings.single()
        assertTrue(recording.summary, recording.summary.startsWith("Nano Balanced (INT8) · Speech Local · Natural · "))
        assertTrue(recording.summary.endsWith(" · 3 parts"))
        // 24,000 Hz × 16 bits × 1 channel = 384,000 bits per second.
        assertEquals(384_000L, RecordingFiles.inspect(recording.file).bitsPerSecond)
        // The sidecar JSON shares the WAV's base name and holds one entry per generated part.
        val saved = JSONObject(File(recording.file.parentFile, "${recording.file.nameWithoutExtension}.json").readText())
        assertEquals(3, saved.getJSONArray("parts").length())
        assertEquals(3, recording.timings.size)
        // Generating the same text again is served from the cache and adds no second recording.
        generate(passage)
        assertEquals("Ready from local cache", model.status)
        assertEquals(1, model.recordings.size)
    }

    @Test
    fun stopsGenerationAndPausesStreaming() {
        importPack(NanoPacks.INT8)
        generate("Short and clear. ".repeat(10).trim())
        play({ model.playing })
        click("Pause")
        assertTrue(model.paused && !model.playing)
        click("Resume")
        assertTrue(model.playing)
        // 200 copies of the sentence make the job long enough that Stop, tapped right after
        // Generate, lands while it is still running.
        type("A long passage for the phone. ".repeat(200))
        click("Generate speech")
        click("Stop")
        phone.settle(screen) { !model.busy }
        assertEquals("Stopped · ready when you are", model.status)
        // The stopped generation adds no recording, so only the earlier one remains.
        assertEquals(1, model.recordings.size)
    }

    @Test
    fun playsSavedRecordingToItsEnd() {
        importPack(NanoPacks.INT8)
        generate("Speech runs on this phone. ".repeat(6).trim())
        play({ !model.streaming })
        // Taps the first node labelled Play, scrolled into view.
        screen.onAllNodesWithText("Play")[0].performScrollTo().performClick()
        val spoken = mutableSetOf<Int>()
        play({ model.playing })
        assertEquals(model.latest!!.text, model.playbackText)
        play({ !model.playing }) { spoken += model.highlightStart }
        // Sampling continues until playback stops, so the set must also hold -1 besides the part
        // offsets. Once the end is reached, playbackText is expected to be empty.
        assertEquals(SpeechPassage.split(model.latest!!.text).map { it.start }.toSet() + -1, spoken)
        assertEquals("", model.playbackText)
    }

    @Test
    fun savesLatestRecordingAsWav() {
        importPack(NanoPacks.INT8)
        generate("Keep this one.")
        // Each copy of the filler is 25 characters, so the target starts at 225,000 bytes, far
        // longer than the recording. The byte-for-byte match below therefore proves the save
        // replaces the old content instead of writing over its start.
        val target = File(phone.app.cacheDir, "picked.wav").apply { writeText("older and longer content ".repeat(9000)) }
        pick("Save WAV", target)
        assertEquals("WAV recording saved", model.status)
        assertArrayEquals(model.latest!!.file.readBytes(), target.readBytes())
    }

    @Test
    fun deletesRecording() {
        importPack(NanoPacks.INT8)
        generate("Delete this one.")
        val file = model.recordings.single().file
        click("Delete")
        phone.settle(screen) { !model.busy }
        assertEquals("Recording deleted", model.status)
        assertTrue(model.recordings.isEmpty())
        // Deleting a recording must remove both its WAV and its sidecar JSON.
        assertFalse(file.exists() || File(file.parentFile, "${file.nameWithoutExtension}.json").exists())
    }

    @Test
    fun comparesInstalledModels() {
        importPack(NanoPacks.INT8)
        importPack(NanoPacks.FP32)
        click("Compare models")
        phone.settle(screen) { !model.busy }
        // Comparing models makes one recording per installed model, in INT8 then FP32 order. Each
        // summary begins with the model's label.
        assertEquals(listOf("Nano Balanced (INT8)", "Nano Original (FP32)"), model.recordings.map { it.summary.substringBefore(" · ") })
        model.recordings.forEach { screen.onNodeWithText(it.summary).assertExists() }
    }
}
