/*
 * Reads WAV header details and deletes recordings kept directly inside one directory. inspect
 * returns the file size, plus a bitrate only when the 44-byte header is a consistent PCM layout.
 * delete checks the path before it removes the WAV and its same-named JSON.
 */
package com.velneria.speech

import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files

object RecordingFiles {
    fun inspect(file: File): RecordingAudioDetails {
        val bytes = file.length()
        // Any read or check failure, including a file shorter than 44 bytes, leaves the bitrate
        // null.
        val header = runCatching {
            RandomAccessFile(file, "r").use { input ->
                val buffer = ByteArray(44)
                input.readFully(buffer)
                val wav = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN)
                require(String(buffer, 0, 4) == "RIFF" && String(buffer, 8, 8) == "WAVEfmt " &&
                    wav.getInt(16) == 16 && wav.getShort(20).toInt() == 1 && String(buffer, 36, 4) == "data")
                val sampleRate = wav.getInt(24).toLong()
                val byteRate = wav.getInt(28).toLong()
                val channels = wav.getShort(22).toInt()
                val bitsPerSample = wav.getShort(34).toInt()
                // Example: 22050 Hz mono 16-bit audio must have a byteRate of 44100, which gives
                // 352800 bits per second.
                require(sampleRate > 0 && channels > 0 && bitsPerSample > 0 &&
                    byteRate == bitsPerSample * (channels * sampleRate) / 8)
                // The data chunk must cover exactly the rest of the file.
                require(wav.getInt(40).toLong() == bytes - 44)
                byteRate * 8
            }
        }.getOrNull()
        return RecordingAudioDetails(bytes = bytes, bitsPerSecond = header)
    }

    /** Deletes a managed WAV and its adjacent cache metadata. */
    fun delete(root: File, wav: File) {
        // The canonical parent must equal the root; a missing WAV still passes, so its cache can
        // be cleared.
        val managedWav = wav.extension == "wav" && (!wav.exists() || wav.isFile) &&
            wav.canonicalFile.parentFile == root.canonicalFile && !Files.isSymbolicLink(wav.toPath())
        require(managedWav) { "This recording cannot be deleted from here." }
        val cache = File(root, "${wav.nameWithoutExtension}.json")
        require(!Files.isSymbolicLink(cache.toPath())) { "This recording cannot be deleted from here." }
        // The WAV is deleted first; if that fails the cache is kept, and a failed cache delete is
        // ignored.
        if (wav.exists()) check(wav.delete()) { "Could not delete the recording. Please try again." }
        if (cache.isFile) cache.delete()
    }
}
