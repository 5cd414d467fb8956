package com.velneria.speech.engine

import java.io.DataInputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt

/**
 * 24 kHz mono 16-bit PCM WAV files with the canonical 44-byte header.
 */
object WavFile {
    private const val HEADER = 44

    fun write(file: File, samples: FloatArray) {
        val data = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
        samples.forEach { data.putShort((it.coerceIn(-1f, 1f) * 32_767).roundToInt().toShort()) }
        file.outputStream().use { output ->
            output.write(header(data.capacity().toLong()))
            output.write(data.array())
        }
    }

    /** Joins part files written by write into one; check runs between buffers. */
    fun concatenate(destination: File, parts: List<File>, check: () -> Unit) {
        destination.outputStream().use { output ->
            output.write(header(parts.sumOf { it.length() - HEADER }))
            val buffer = ByteArray(64 * 1024)
            parts.forEach { part ->
                DataInputStream(part.inputStream().buffered()).use { input ->
                    input.readFully(ByteArray(HEADER))
                    while (true) {
                        check()
                        val count = input.read(buffer)
                        if (count < 0) break
                        output.write(buffer, 0, count)
                    }
                }
            }
        }
    }

    private fun header(dataBytes: Long): ByteArray =
        ByteBuffer.allocate(HEADER).order(ByteOrder.LITTLE_ENDIAN).apply {
            put("RIFF".toByteArray()); putInt((dataBytes + 36).toInt())
            put("WAVEfmt ".toByteArray()); putInt(16)
            putShort(1); putShort(1); putInt(VoicePcm.RATE); putInt(VoicePcm.RATE * 2)
            putShort(2); putShort(16)
            put("data".toByteArray()); putInt(dataBytes.toInt())
        }.array()
}
