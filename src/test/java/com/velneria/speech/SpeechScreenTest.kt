/*
 * Tests the screen jobs that need no imported model or voice encoder: the start state, keeping the
 * draft, importing text documents, the voice-test error and refusing an encoder ZIP. Each test
 * first waits until the shared model is idle, so start-up work cannot race with the taps that
 * follow. Documents are answered through the picker that the activity opens. Each test then waits
 * on a condition suited to how that import ends.
 */
package com.velneria.speech

import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import com.velneria.speech.stubs.NanoPacks
import java.io.File

/** The jobs on screen that need no model or voice encoder. */
@RunWith(AndroidJUnit4::class)
class SpeechScreenTest : ScreenTest() {

    private fun settle() = phone.settle(screen) { !model.busy }

    /**
     * The caller supplies the wait condition because an import either stops at a replace prompt or
     * goes straight into the draft, and the two end in different states.
     */
    private fun importDocument(document: File, until: () -> Boolean) {
        click("Import document")
        phone.answer(screen.activity, Uri.fromFile(document))
        phone.settle(screen, condition = until)
    }

    @Test
    fun startShowsGenerateAndStatus() {
        settle()
        screen.onNodeWithText("Generate speech").assertIsDisplayed()
        screen.onNodeWithText("Import the Nano model to begin").assertIsDisplayed()
    }

    @Test
    fun draftTypedOnScreenSurvivesRestart() {
        settle()
        type("Kept for later.")
        // A new SpeechViewModel built on the same app reads back the typed draft, so the draft is
        // stored beyond the on-screen model.
        assertEquals("Kept for later.", SpeechViewModel(phone.app).text)
    }

    @Test
    fun importedDocumentReplacesBlankDraftAndWaitsOverText() {
        settle()
        // The file starts with a byte-order mark and uses CRLF line ends. After Replace, both are
        // expected to be removed, leaving one LF.
        val document = File(phone.app.cacheDir, "note.txt").apply { writeText("\uFEFFFrom a file.\r\nSecond line.") }
        importDocument(document) { model.importedDocument != null }
        screen.onNodeWithText("Keep draft").performClick()
        // Keep draft leaves the default draft unchanged.
        assertEquals("Hello. This is Speech running entirely on my phone.", model.text)
        screen.onNodeWithText("Import cancelled · draft preserved").assertIsDisplayed()

        importDocument(document) { model.importedDocument != null }
        screen.onNodeWithText("Replace").performClick()
        assertEquals("From a file.\nSecond line.", model.text)

        type("")
        // With the draft blank, the import replaces it without asking, so the wait is on the text
        // itself.
        importDocument(File(phone.app.cacheDir, "other.txt").apply { writeText("Blank no more.") }) { model.text == "Blank no more." }
        screen.onNodeWithText("Document loaded · tap Generate speech").assertIsDisplayed()
    }

    @Test
    fun blankVoiceTestShowsErrorThatCanBeDismissed() {
        settle()
        screen.onNodeWithText("Voices").performClick()
        screen.onNodeWithText("Test sentence").performTextClearance()
        // The test sentence was cleared, so an empty sentence is tried.
        click("Test voice")
        val error = "Enter a short test sentence of up to 240 characters."
        screen.onNodeWithText(error).assertExists()
        click("Dismiss")
        screen.onNodeWithText(error).assertDoesNotExist()
    }

    @Test
    fun encoderZipImportIsRefusedAtItsPinnedChecksum() {
        settle()
        screen.onNodeWithText("Voices").performClick()
        pick("Import voice encoder", NanoPacks.encoderZip())
        assertEquals("Voice encoder checksum failed.", model.error)
        assertFalse(model.voiceEncoderReady)
        // The refused encoder leaves the voice-encoder folder empty, so no partial files remain.
        assertEquals(emptyList<String>(), File(phone.app.filesDir, "voice-encoder").list()!!.toList())
    }
}
