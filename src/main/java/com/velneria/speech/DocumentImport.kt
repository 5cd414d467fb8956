/*
 * Turns a user-chosen document into plain text for speech. read copies the content URI into a
 * cache temp file capped at 10 MiB, then checks the first bytes for a PDF signature. A PDF has its
 * text extracted with PDFBox one page at a time; any other file is decoded strictly as UTF-8, or
 * as UTF-16 when it starts with a byte order mark. Both paths end in validate. Every limit fails
 * through require with a message meant for the user, and control.check() is called between chunks
 * and pages.
 */
package com.velneria.speech

import android.content.Context
import android.net.Uri
import com.velneria.speech.engine.GenerationControl
import com.velneria.speech.engine.SpeechPassage
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.io.MemoryUsageSetting
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.text.PDFTextStripper
import java.io.File
import java.io.InputStream
import java.io.StringWriter
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction

object DocumentImport {
    /**
     * Byte cap for the copied input: 10 × 1024 × 1024 = 10,485,760 bytes.
     */
    const val MAX_BYTES = 10L * 1024 * 1024

    fun read(context: Context, uri: Uri, control: GenerationControl): String {
        // The temp file lives in the cache directory and is deleted in the finally block, whether
        // extraction succeeds or throws.
        val source = File.createTempFile("speech-document-", ".input", context.cacheDir)
        return try {
            context.contentResolver.openInputStream(uri).use { input ->
                require(input != null) { "The selected document could not be opened." }
                copyBounded(input, source, control)
            }
            control.check()
            // Detect PDFs by their file signature rather than the reported MIME type.
            val isPdf = source.inputStream().use { input ->
                val bytes = ByteArray(5)
                // Inputs shorter than five bytes fail this test and go to decode.
                input.read(bytes) == 5 && bytes.toString(Charsets.US_ASCII) == "%PDF-"
            }
            if (isPdf) {
                // PDFBox resources are initialised only on the PDF path, just before the document
                // is loaded.
                PDFBoxResourceLoader.init(context.applicationContext)
                pdfText(source, control)
            } else {
                decode(source.readBytes())
            }
        } finally {
            source.delete()
        }
    }

    internal fun copyBounded(input: InputStream, destination: File, control: GenerationControl) {
        destination.outputStream().use { output ->
            val buffer = ByteArray(1024 * 64)
            var total = 0L
            while (true) {
                control.check()
                val read = input.read(buffer)
                if (read < 0) break
                total += read
                // The check runs before the write, so at most MAX_BYTES reach the file; an input
                // one byte over the cap fails on its last chunk.
                require(total <= MAX_BYTES) { "Choose a document smaller than 10 MiB." }
                output.write(buffer, 0, read)
            }
        }
    }

    internal fun decode(bytes: ByteArray): String {
        // A UTF-16 byte order mark selects UTF-16; everything else must be strict UTF-8.
        val byteOrderCharset = when {
            bytes.size >= 2 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xFE.toByte() -> Charsets.UTF_16
            bytes.size >= 2 && bytes[0] == 0xFE.toByte() && bytes[1] == 0xFF.toByte() -> Charsets.UTF_16
            else -> Charsets.UTF_8
        }
        // REPORT makes invalid bytes throw CharacterCodingException instead of turning into
        // replacement characters. The UTF-16 decoder consumes its byte order mark, while
        // removePrefix drops a UTF-8 one, which the UTF-8 decoder keeps as U+FEFF. Example: FF FE
        // 41 00 decodes to "A".
        val decoded = byteOrderCharset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString().removePrefix("\uFEFF")
        return validate(decoded)
    }

    private fun validate(value: String): String {
        // CR LF is replaced first so that a Windows line ending becomes one newline, not two: a CR
        // LF b CR c becomes a LF b LF c.
        val text = value.replace("\r\n", "\n").replace('\r', '\n').trim()
        require(text.isNotBlank() && '\u0000' !in text) {
            "No readable text found. Scanned PDFs need OCR first; text files must be UTF-8 or UTF-16."
        }
        require(text.length <= SpeechPassage.MAX_CHARACTERS) { "Import a section of up to 50,000 characters." }
        return text
    }

    internal fun pdfText(source: File, control: GenerationControl): String {
        // Parse buffers go to temp files beside the copied source instead of the heap.
        val memory = MemoryUsageSetting.setupTempFileOnly().setTempDir(source.parentFile)
        return PDDocument.load(source, memory).use { document ->
            require(!document.isEncrypted) { "Unlock the PDF before importing an unencrypted copy." }
            require(document.currentAccessPermission.canExtractContent()) {
                "This PDF does not permit text extraction."
            }
            require(document.numberOfPages <= 200) {
                "Import a section of at most 200 PDF pages."
            }
            val text = StringBuilder()
            // Counts the characters emitted so far on the current page and is reset for each page.
            // As a result, read plus text.length tracks the running total, and extraction stops
            // mid-page as soon as that total would pass the limit.
            var read = 0
            val stripper = object : PDFTextStripper() {
                override fun writeString(value: String) {
                    control.check()
                    read += value.length
                    require(read + text.length <= SpeechPassage.MAX_CHARACTERS) {
                        "Import a section of up to 50,000 characters."
                    }
                    super.writeString(value)
                }
            }
            // The stripper numbers pages from 1 but getPage counts from 0, hence page - 1.
            for (page in 1..document.numberOfPages) {
                control.check()
                // Reject pages whose content stream is too large before extracting text.
                document.getPage(page - 1).contents.use { contents ->
                    var streamBytes = 0L
                    val buffer = ByteArray(8 * 1024)
                    while (true) {
                        control.check()
                        val count = contents.read(buffer)
                        if (count < 0) break
                        streamBytes += count
                        require(streamBytes <= 2_000_000L) {
                            "This PDF page is too complex. Export a simpler text copy."
                        }
                    }
                }
                stripper.startPage = page
                stripper.endPage = page
                read = 0
                val writer = StringWriter()
                stripper.writeText(document, writer)
                // Each page ends with a blank line. The separators count toward the limit checked
                // next, and validate trims the trailing one.
                text.append(writer).append("\n\n")
                require(text.length <= SpeechPassage.MAX_CHARACTERS) { "Import a section of up to 50,000 characters." }
            }
            validate(text.toString())
        }
    }
}
