/*
 * Tests the storage rules directly, without the screen: ModelStore import refusals, RecordingFiles
 * inspection and deletion, and DocumentImport's caps and decoding. Phone is the outer rule, so its
 * StatFs figures and permissions are in place before TemporaryFolder creates the test files. Each
 * model-import case re-zips one FP32 pack with one change. The test then checks that none of the
 * refusals left anything behind.
 */
package com.velneria.speech

import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import com.velneria.speech.engine.GenerationControl
import com.velneria.speech.engine.WavFile
import com.velneria.speech.stubs.NanoPacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.charset.CharacterCodingException
import java.nio.file.Files as Paths

/** The rules of the app's model store, recording files and document import. */
@RunWith(AndroidJUnit4::class)
class StorageRulesTest {
    private val phone = Phone()
    private val folder = TemporaryFolder()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(phone).around(folder)

    @Test
    fun modelImportRefusesDamagedZipsAndLeavesNothingBehind() {
        val store = ModelStore(phone.app)
        val pack = NanoPacks.zip(NanoPacks.FP32)
        // Each call writes a changed copy of the pack to a new temporary file and imports it with
        // a fresh GenerationControl.
        fun import(change: (String, ByteArray) -> Pair<String, ByteArray>?) =
            store.import(Uri.fromFile(Files.rezip(pack, folder.newFile(), change)), GenerationControl()) {}
        // Without an entry named model.json, the ZIP is not accepted as a model pack.
        refuses("Choose a Speech Nano model ZIP.") { import { name, bytes -> (if (name == "model.json") "pack.json" else name) to bytes } }
        refuses("Unexpected or repeated ZIP entry.") { import { name, bytes -> (if (name == "LICENSE") "NOTICE" else name) to bytes } }
        // A path such as ../LICENSE is refused as an unexpected name, before anything is written.
        refuses("Unexpected or repeated ZIP entry.") { import { name, bytes -> (if (name == "LICENSE") "../LICENSE" else name) to bytes } }
        // Adding one byte is refused on size. Removing one byte, below, passes the size check but
        // fails the checksum.
        refuses("Model file is larger than declared.") { import { name, bytes -> name to if (name == "LICENSE") bytes + 1 else bytes } }
        refuses("Checksum failed for LICENSE. Copy the model ZIP again.") {
            import { name, bytes -> name to if (name == "LICENSE") bytes.copyOf(bytes.size - 1) else bytes }
        }
        // Dropping an entry is refused only after the whole ZIP has been read, as incomplete.
        refuses("The model ZIP is incomplete.") { import { name, bytes -> (name to bytes).takeIf { name != "LICENSE" } } }
        // 1,000 free blocks of 4,096 bytes is 4,096,000 bytes, too little for the pack.
        ShadowStatFs.registerStats(phone.app.filesDir.parentFile, 4_194_304, 2_097_152, 1_000)
        refuses("Free more internal storage, then try again.") { import { name, bytes -> name to bytes } }
        assertEquals(emptyList<String>(), File(phone.app.filesDir, "models").list()!!.toList())
        assertNull(store.current())
        // Nothing may escape to the parent of filesDir, which covers the ../LICENSE case.
        assertFalse(File(phone.app.filesDir.parentFile, "LICENSE").exists())
    }

    @Test
    fun recordingFilesReadOnlyCanonicalWavsAndDeleteOnlyTheirOwn() {
        val root = folder.newFolder("recordings")
        // One second of 24 kHz mono audio: 44 header bytes + 24,000 × 2 = 48,044 bytes, at 384,000
        // bits per second.
        val wav = File(root, "one.wav").apply { WavFile.write(this, FloatArray(24_000) { 0.1f }) }
        File(root, "one.json").writeText("{}")
        assertEquals(RecordingAudioDetails(48_044, 384_000), RecordingFiles.inspect(wav))
        // One extra trailing byte makes the file non-canonical, so no bit rate is reported.
        val padded = File(root, "padded.wav").apply { writeBytes(wav.readBytes() + 0) }
        assertNull(RecordingFiles.inspect(padded).bitsPerSecond)
        assertNull(RecordingFiles.inspect(File(root, "short.wav").apply { writeBytes(ByteArray(20)) }).bitsPerSecond)
        val guarded = "This recording cannot be deleted from here."
        // Delete refuses a file outside root, a non-WAV file inside it and a symbolic link inside
        // it.
        refuses(guarded) { RecordingFiles.delete(root, File(folder.root, "outside.wav").apply { writeText("x") }) }
        refuses(guarded) { RecordingFiles.delete(root, File(root, "one.json")) }
        val link = File(root, "link.wav").also { Paths.createSymbolicLink(it.toPath(), padded.toPath()) }
        refuses(guarded) { RecordingFiles.delete(root, link) }
        RecordingFiles.delete(root, wav)
        // Deleting the WAV also removes its JSON.
        assertFalse(wav.exists() || File(root, "one.json").exists())
    }

    @Test
    fun documentImportReadsUtfTextAndPdfWithinItsCap() {
        refuses("Choose a document smaller than 10 MiB.") {
            // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one over the cap.
            DocumentImport.copyBounded(ByteArrayInputStream(ByteArray(10 * 1024 * 1024 + 1)), folder.newFile(), GenerationControl())
        }
        assertEquals("Caf\u00e9 one\ntwo", DocumentImport.decode("  Caf\u00e9 one\r\ntwo \n".toByteArray()))
        // The bytes FF FE mark UTF-16 little-endian and FE FF mark big-endian. Each decodes
        // without the mark.
        assertEquals("Little", DocumentImport.decode(byteArrayOf(-1, -2) + "Little".toByteArray(Charsets.UTF_16LE)))
        assertEquals("Big", DocumentImport.decode(byteArrayOf(-2, -1) + "Big".toByteArray(Charsets.UTF_16BE)))
        // The single ISO-8859-1 byte for é is not valid UTF-8, so decoding fails with a coding
        // exception.
        assertTrue(runCatching { DocumentImport.decode("Caf\u00e9".toByteArray(Charsets.ISO_8859_1)) }.exceptionOrNull() is CharacterCodingException)
        refuses("No readable text found. Scanned PDFs need OCR first; text files must be UTF-8 or UTF-16.") {
            DocumentImport.decode("a\u0000b".toByteArray())
        }
        refuses("Import a section of up to 50,000 characters.") { DocumentImport.decode("a".repeat(50_001).toByteArray()) }
        // PDFBox's resource loader must be initialised before a font is used.
        PDFBoxResourceLoader.init(phone.app)
        val pdf = folder.newFile("page.pdf")
        PDDocument().use { document ->
            val page = PDPage().also(document::addPage)
            PDPageContentStream(document, page).use {
                it.beginText(); it.setFont(PDType1Font.HELVETICA, 12f); it.newLineAtOffset(50f, 700f)
                it.showText("Read me aloud."); it.endText()
            }
            document.save(pdf)
        }
        assertEquals("Read me aloud.", DocumentImport.read(phone.app, Uri.fromFile(pdf), GenerationControl()))
    }
}
