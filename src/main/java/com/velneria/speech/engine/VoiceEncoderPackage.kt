/*
 * Installs a pinned speech encoder model from a ZIP stream into a directory named after the
 * model's SHA-256, and reports whether an installed copy is usable. import checks free space and
 * then reads a small JSON manifest, which must be the first entry. It then streams the model and
 * license entries into a staging directory with a random name, counting bytes and hashing each one
 * against a pinned size and digest. The staging directory becomes the install directory only after
 * every expected entry has passed, and the finally block deletes staging on every exit.
 * control.check() is polled before the work starts and on every buffer read.
 */
package com.velneria.speech.engine

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream

import org.json.JSONObject

object VoiceEncoderPackage {
    /**
     * Compared with the manifest's "revision" field; a package that declares any other value is
     * rejected.
     */
    const val REVISION = "851210533a5bcb4ad78e3ada6d527482dd1a31e7"
    const val SIZE = 552_215_036L
    /**
     * Lowercase hex SHA-256 of the model file; it also names the install directory, so a model
     * with a different digest would go to a different directory.
     */
    const val HASH = "160846baa7c3f05711c36ac8f7a6f289d56bf6a49c1a52d2fae06681e48ae929"
    private const val LICENSE_HASH =
        "7d6744b52e52960d42c69b29b55b4b9e0b4656cf52569ab710093f7707f7a067"

    /**
     * Accepts the installed model only if it is a regular file of exactly SIZE bytes; the digest
     * is not recomputed here.
     */
    fun current(root: File): File? =
        File(root, "encoder-$HASH/speech_encoder.onnx").takeIf {
            it.isFile && it.length() == SIZE
        }

    fun import(
        input: InputStream,
        root: File,
        control: GenerationControl,
        progress: (String) -> Unit,
    ): File {
        control.check()
        root.mkdirs()
        // Require 64 MB of headroom beyond the encoder itself.
        if (root.usableSpace <= SIZE + 67_108_864L) {
            throw IllegalArgumentException(
                "Free at least 620 MB of internal storage for the voice encoder."
            )
        }
        // A random suffix keeps this import's partial files apart from the install directory until
        // every check passes.
        val staging = File(root, "staging-${UUID.randomUUID()}").apply { mkdirs() }
        try {
            ZipInputStream(input.buffered()).use { zip ->
                val buffer = ByteArray(65_536)
                var entry = zip.nextEntry
                // A ZIP whose first entry has a different name, or that has no entries at all,
                // fails here.
                require(entry?.name == "encoder.json") {
                    "Choose the Speech Nano voice encoder ZIP."
                }
                val manifest = ByteArrayOutputStream()
                while (true) {
                    control.check()
                    val read = zip.read(buffer)
                    if (read < 0) break
                    // The check runs before the write, so the manifest is never buffered past
                    // 8,192 bytes.
                    require(manifest.size() + read <= 8_192) { "Encoder manifest too large." }
                    manifest.write(buffer, 0, read)
                }
                // org.json's getInt and getString throw if a field is missing or has the wrong
                // type, which also aborts the import.
                val declared = JSONObject(manifest.toString(Charsets.UTF_8.name()))
                require(
                    declared.getInt("format") == 1 &&
                        declared.getString("revision") == REVISION &&
                        declared.getInt("sampleRate") == VoicePcm.RATE
                ) { "Unsupported voice encoder package." }
                // Each allowed name is removed as it is seen. A repeated entry then fails
                // remove(), and a missing entry leaves the set non-empty.
                val expected = mutableSetOf("speech_encoder.onnx", "LICENSE")
                while (true) {
                    control.check()
                    entry = zip.nextEntry ?: break
                    require(!entry.isDirectory && expected.remove(entry.name)) {
                        "Unexpected or duplicate encoder ZIP entry."
                    }
                    // Chooses the pinned byte count and SHA-256 that the current entry must match.
                    val valid = if (entry.name == "LICENSE") {
                        1_087L to LICENSE_HASH
                    } else {
                        SIZE to HASH
                    }
                    val digest = MessageDigest.getInstance("SHA-256")
                    var written = 0L
                    File(staging, entry.name).outputStream().use { output ->
                        while (true) {
                            control.check()
                            val read = zip.read(buffer)
                            if (read < 0) break
                            written += read
                            // The limit is tested before the write, so no bytes beyond the pinned
                            // size reach disk.
                            require(written <= valid.first) {
                                "Encoder file exceeds its pinned size."
                            }
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            // Uses integer division, so 276,107,518 of SIZE bytes reports exactly
                            // 50%. The LICENSE entry runs through its own 0–100 sequence.
                            progress("Importing voice encoder · ${written * 100 / valid.first}%")
                        }
                        // Forces the written bytes to storage before the directory can be renamed
                        // into place.
                        output.fd.sync()
                    }
                    // The size equality catches truncated entries. The digest is formatted as two
                    // lowercase hex digits per byte to match the pinned strings.
                    require(
                        written == valid.first &&
                            digest.digest().joinToString("") { "%02x".format(it) } == valid.second
                    ) { "Voice encoder checksum failed." }
                }
                // Fails if the ZIP ended before both the model and the license appeared.
                require(expected.isEmpty()) { "Voice encoder ZIP is incomplete." }
            }
            control.check()
            val installed = File(root, "encoder-$HASH")
            // An existing install directory is kept rather than replaced; the freshly verified
            // staging copy is then removed by the finally block.
            if (installed.exists()) {
                require(current(root) != null) {
                    "The saved encoder is damaged. Keep existing voices and import into a repaired app installation."
                }
            } else if (!staging.renameTo(installed)) {
                throw IllegalStateException("Could not save the voice encoder.")
            }
            return requireNotNull(current(root))
        } finally {
            // After a successful rename the staging path no longer exists, so this never deletes
            // the installed files.
            staging.deleteRecursively()
        }
    }
}
