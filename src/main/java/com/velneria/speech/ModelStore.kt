/*
 * Manages installed speech model packs in the app's models folder, where each pack is a folder
 * named by the pack pattern. Import streams a ZIP into a staging folder and checks each entry's
 * size and SHA-256 against the manifest. It then renames the staging folder to a new pack folder
 * and calls select. Select records that folder's name in current.txt, and current reads the name
 * back. Available lists every pack folder whose manifest parses.
 */
package com.velneria.speech

import android.content.Context
import android.net.Uri
import android.os.StatFs
import android.util.AtomicFile
import com.velneria.speech.engine.GenerationControl
import com.velneria.speech.engine.PackManifest
import java.io.ByteArrayOutputStream
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.ZipInputStream
import org.json.JSONObject

class ModelStore(private val context: Context) {
    private val root = File(context.filesDir, "models").apply { mkdirs() }
    /**
     * The pointer holds only a folder name; AtomicFile lets a reader see the old name or the new
     * one, never a half-written one.
     */
    private val pointer = AtomicFile(File(root, "current.txt"))

    /**
     * A missing pointer, a name that breaks the pattern, or a folder without model.json all give
     * null instead of an exception.
     */
    fun current(): File? = runCatching {
        val name = pointer.openRead().bufferedReader().use { it.readText() }.trim()
        require(name.matches(Regex("pack-[a-f0-9-]{36}")))
        File(root, name).takeIf { File(it, "model.json").isFile }
    }.getOrNull()

    fun available(): List<InstalledModel> = root.listFiles().orEmpty()
        .filter { it.isDirectory && it.name.matches(Regex("pack-[a-f0-9-]{36}")) }
        .sortedByDescending { it.lastModified() }
        .mapNotNull { folder ->
            runCatching {
                val manifest = PackManifest(JSONObject(File(folder, "model.json").readText()))
                InstalledModel(folder, manifest.id, manifest.label, manifest.bytes)
            }.getOrNull()
        }
        .distinctBy { it.id }
        .sortedBy { it.id }

    fun select(folder: File) {
        // Comparing canonical parents rejects folders outside root, including names that resolve
        // through "..".
        require(folder.canonicalFile.parentFile == root.canonicalFile && folder.name.matches(Regex("pack-[a-f0-9-]{36}"))) { "Invalid installed model." }
        // The manifest is parsed only so a broken pack throws before the pointer is rewritten.
        PackManifest(JSONObject(File(folder, "model.json").readText()))
        val output = pointer.startWrite()
        try {
            output.write(folder.name.toByteArray())
            pointer.finishWrite(output)
        } catch (error: Throwable) {
            // Discarding the partial write leaves the previous selection in place.
            pointer.failWrite(output)
            throw error
        }
    }

    fun import(uri: Uri, control: GenerationControl, progress: (String) -> Unit): File {
        // Files are extracted into a staging folder that is only renamed into place once every entry is verified.
        val staging = File(root, "staging-${UUID.randomUUID()}").apply { mkdirs() }
        var completed: File? = null
        try {
            context.contentResolver.openInputStream(uri)?.use { raw ->
                ZipInputStream(raw.buffered()).use { zip ->
                    val first = zip.nextEntry
                    // The manifest must come first so the declared sizes and checksums are known
                    // before any other entry is written.
                    require(first?.name == "model.json") { "Choose a Speech Nano model ZIP." }
                    // One byte past the limit is read so an oversized manifest can be detected.
                    val manifestBytes = zip.readNBytesCompat(64 * 1024 + 1)
                    require(manifestBytes.size <= 64 * 1024) { "Model manifest is too large." }
                    val manifest = PackManifest(JSONObject(String(manifestBytes)))
                    val expected = manifest.files
                    val checkedBytes = manifest.bytes
                    val available = StatFs(root.absolutePath).availableBytes
                    // Total declared bytes plus a 256 MiB margin must fit in free space.
                    require(available > checkedBytes + 256L * 1024 * 1024) { "Free more internal storage, then try again." }
                    File(staging, "model.json").writeBytes(manifestBytes)
                    val expectedNames = expected.keys.toMutableSet()
                    var seen = 0L
                    val buffer = ByteArray(1 shl 20)
                    while (true) {
                        control.check()
                        val entry = zip.nextEntry ?: break
                        // Removing from the set rejects both undeclared names and a second entry
                        // with the same name.
                        require(expectedNames.remove(entry.name) && !entry.isDirectory) { "Unexpected or repeated ZIP entry." }
                        val declared = expected.getValue(entry.name)
                        val output = File(staging, entry.name)
                        // Rejects entries whose path resolves outside staging, such as "../x".
                        require(output.canonicalPath.startsWith(staging.canonicalPath + File.separator)) { "Unexpected or repeated ZIP entry." }
                        output.parentFile!!.mkdirs()
                        val digest = MessageDigest.getInstance("SHA-256")
                        var bytes = 0L
                        output.outputStream().use { stream ->
                            while (true) {
                                control.check()
                                val read = zip.read(buffer)
                                if (read < 0) break
                                bytes += read
                                // Checked per chunk, so an oversized entry stops before it is
                                // fully written.
                                require(bytes <= declared.getLong("bytes")) { "Model file is larger than declared." }
                                stream.write(buffer, 0, read)
                                digest.update(buffer, 0, read)
                                seen += read
                                // The count spans all entries, so 50 MiB read of a 200 MiB pack
                                // shows 25%.
                                val percent = 100L * seen / checkedBytes
                                progress("Importing model · ${minOf(percent, 100)}%")
                            }
                            // Flushes the file to disk before the folder is renamed into place.
                            stream.fd.sync()
                        }
                        val actual = digest.digest().joinToString("") { "%02x".format(it) }
                        require(bytes == declared.getLong("bytes") && actual == declared.getString("sha256")) { "Checksum failed for ${entry.name}. Copy the model ZIP again." }
                    }
                    require(expectedNames.isEmpty()) { "The model ZIP is incomplete." }
                }
            } ?: throw IllegalArgumentException("The selected file could not be opened.")
            control.check()
            val destination = File(root, "pack-${UUID.randomUUID()}")
            check(staging.renameTo(destination)) { "Could not finish the model import." }
            completed = destination
            select(destination)
            return destination
        } catch (error: Throwable) {
            // If select throws after the rename, the new pack folder is removed; staging is
            // already gone in that case.
            completed?.deleteRecursively()
            throw error
        } finally {
            staging.deleteRecursively()
        }
    }

    private fun ZipInputStream.readNBytesCompat(limit: Int): ByteArray {
        val output = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        // With limit 65537, a 70 KB manifest stops at 65537 bytes and fails the size check.
        while (output.size() < limit) {
            val read = read(buffer, 0, minOf(buffer.size, limit - output.size()))
            if (read < 0) break
            output.write(buffer, 0, read)
        }
        return output.toByteArray()
    }
}
