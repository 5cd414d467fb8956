package com.velneria.speech

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.math.PI
import kotlin.math.sin

/** Test files: changed copies of stand-in ZIPs and speech-like WAV samples. */
object Files {
    /** Copies a ZIP; change may rename or alter an entry, or drop it by returning null. */
    fun rezip(source: File, target: File, change: (String, ByteArray) -> Pair<String, ByteArray>?): File {
        // Entries are copied in their stored order; readBytes reads only the current entry, up to
        // its end.
        ZipInputStream(source.inputStream()).use { input ->
            ZipOutputStream(target.outputStream()).use { output ->
                generateSequence { input.nextEntry }.forEach { entry ->
                    change(entry.name, input.readBytes())?.let { (name, bytes) ->
                        output.putNextEntry(ZipEntry(name))
                        output.write(bytes)
                        output.closeEntry()
                    }
                }
            }
        }
        return target
    }

    /** A 16-bit PCM WAV of a voice-like tone; level 0 gives silence. */
    fun wav(file: File, seconds: Double, rate: Int = 24_000, channels: Int = 1, level: Double = 0.2): File {
        // The frame count is truncated. For example, 1.5 s at 24,000 Hz gives 36,000 frames.
        val frames = (seconds * rate).toInt()
        // The size is a 44-byte header plus 2 bytes per sample per channel. One second mono at 24
        // kHz is 48,044 bytes.
        val data = ByteBuffer.allocate(44 + frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        data.put("RIFF".toByteArray()).putInt(36 + frames * channels * 2).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
            .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(frames * channels * 2)
        repeat(frames) { index ->
            val time = index.toDouble() / rate
            // A 160 Hz tone whose loudness swings between 0.6 and 1.0 of level three times a
            // second. A level above 1 would wrap in the Short cast.
            val value = (level * (0.6 + 0.4 * sin(2 * PI * 3 * time)) * sin(2 * PI * 160 * time) * 32_767).toInt()
            repeat(channels) { data.putShort(value.toShort()) }
        }
        return file.apply { writeBytes(data.array()) }
    }
}

/** Asserts that block is refused with message. */
fun refuses(message: String?, block: () -> Any?) =
    org.junit.Assert.assertEquals(message, runCatching(block).exceptionOrNull()?.message)
