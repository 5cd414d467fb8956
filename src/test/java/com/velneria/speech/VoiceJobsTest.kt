/*
 * Drives the Voices section of the Compose screen under Robolectric, with the voice encoder
 * enabled through the ScreenTest constructor. The tests check that a voice made from an imported
 * WAV file or from a microphone recording reaches model.voices, and that a refused microphone
 * permission shows its message. Before each next step, a test waits with phone.settle until the
 * model reaches the state that step needs.
 */
package com.velneria.speech

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.velneria.speech.engine.VoiceDelivery
import com.velneria.speech.stubs.NanoPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** The voice jobs, run through the Voices part of the screen. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w411dp-h891dp")
class VoiceJobsTest : ScreenTest(encoder = true) {

    /**
     * Waits for any earlier job to end, opens Voices and types the name that the created voice is
     * then expected to carry.
     */
    private fun voices(name: String) {
        phone.settle(screen) { !model.busy }
        click("Voices")
        screen.onNodeWithText("Voice name").performScrollTo().performTextInput(name)
    }

    @Test
    fun createsVoiceFromWavSampleAndUsesItWithWarmDelivery() {
        // A model pack is imported first because the test later generates speech, whose summary
        // must begin with this pack's label.
        pick("Import model", NanoPacks.zip(NanoPacks.INT8))
        voices("Ana")
        // An 8-second stereo sample at 48 kHz, so passing here shows that the import accepts audio
        // that is neither mono nor at a single fixed rate.
        pick("Import WAV sample", Files.wav(File(phone.app.cacheDir, "ana.wav"), 8.0, rate = 48_000, channels = 2))
        assertEquals(listOf("Ana"), model.voices.map { it.name })
        // The new voice becomes the draft selection without being picked.
        assertEquals(model.voices.single().id, model.draftVoiceId)
        click("Warm")
        assertEquals("Ana", model.draftVoiceName)
        assertEquals(VoiceDelivery.Warm, model.draftDelivery)
        click("Test voice")
        // Waits until playback has actually started, not only until the job ends, before the test
        // recording is read.
        phone.settle(screen) { !model.busy && model.playing }
        assertTrue(model.voiceTestRecording!!.summary.contains(" · Ana · Warm · "))
        click("Save")
        phone.settle(screen) { !model.busy }
        assertEquals("Saved · Ana · Warm. Ready on the Speech screen.", model.status)
        // Saving clears the unsaved-changes flag.
        assertFalse(model.voiceSettingsChanged)
        // hasClickAction limits the match to the clickable Speech item, because other nodes can
        // carry the same text.
        screen.onNode(hasText("Speech") and hasClickAction()).performScrollTo().performClick()
        click("Generate speech")
        phone.settle(screen) { !model.busy }
        assertTrue(model.latest!!.summary.startsWith("Nano Balanced (INT8) · Ana · Warm · "))
    }

    @Test
    fun createsVoiceFromMicrophoneFinishedAfterSevenSeconds() {
        voices("Mic")
        click("Record sample")
        // The button label shows the running seconds, so its text is built from captureSeconds
        // after the wait, for example "Finish recording · 7 s".
        phone.settle(screen) { model.captureSeconds >= 7 }
        click("Finish recording · ${model.captureSeconds} s")
        phone.settle(screen) { !model.busy }
        assertEquals(null, model.error)
        assertEquals(listOf("Mic"), model.voices.map { it.name })
    }

    @Test
    fun refusedMicrophoneSaysSo() {
        // With the permission denied, the app has to request it. Robolectric shows no dialog, so
        // the test reads the recorded request below and answers it with a denial itself.
        shadowOf(phone.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        voices("Mic")
        click("Record sample")
        val request = shadowOf(screen.activity).lastRequestedPermission
        screen.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        screen.onNodeWithText(
            "Microphone permission was not granted. Speech playback still works; you can import a PCM WAV sample instead."
        ).assertExists()
    }
}
