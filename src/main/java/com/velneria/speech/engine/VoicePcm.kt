/*
 * Loads a 16-bit PCM WAV sample and turns it into level-normalized mono float audio at RATE. read
 * walks the RIFF chunks, taking the format from "fmt " and down-mixing the "data" chunk, then
 * passes the samples and the source rate to prepare. prepare can also be called directly. It
 * checks length, loudness and clipping, resamples by linear interpolation, keeps at most fifteen
 * seconds and applies a bounded gain. The private helpers read little-endian header fields.
 */
package com.velneria.speech.engine

import java.io.File
import java.io.RandomAccessFile

import kotlin.math.abs
import kotlin.math.sqrt

object VoicePcm {
    /**
     * Output rate of prepare; VoiceEncoderPackage also requires the package manifest to declare
     * this rate.
     */
    const val RATE = 24_000
    const val MAX_SECONDS = 20

    fun read(file: File): FloatArray {
        // 44 bytes fits the RIFF header plus empty fmt and data chunk headers. The upper bound is
        // checked before anything is read.
        require(file.length() in 44..20_000_000) {
            "Choose a PCM WAV recording of 6–20 seconds (up to 20 MB)."
        }
        RandomAccessFile(file, "r").use { input ->
            require(input.readTag() == "RIFF") { "Choose an uncompressed PCM WAV file." }
            // The RIFF size field is skipped; the chunk loop relies on the actual file length
            // instead.
            input.readNumber()
            require(input.readTag() == "WAVE") { "Choose a WAV recording." }
            var channels = 0
            var bits = 0
            var rate = 0
            var pcm: FloatArray? = null
            // Continues while a full 8-byte chunk header remains; a shorter tail is ignored.
            while (input.filePointer + 8 <= input.length()) {
                val tag = input.readTag()
                val size = input.readNumber()
                val next = input.filePointer
                require(size <= input.length() - next) { "The WAV recording is incomplete." }
                if (tag == "fmt ") {
                    // Format code 1 is uncompressed PCM; any other code is rejected.
                    require(size >= 16 && input.readWord() == 1) {
                        "Export the sample as 16-bit PCM WAV."
                    }
                    channels = input.readWord()
                    rate = input.readNumber().toInt()
                    // Skips the byte-rate and block-align fields.
                    input.readNumber()
                    input.readWord()
                    bits = input.readWord()
                    require(bits == 16 && channels in 1..2 && rate in 8_000..48_000) {
                        "Use mono/stereo 16-bit PCM WAV, 8–48 kHz."
                    }
                } else if (tag == "data") {
                    // The fmt chunk must come before data, a second data chunk is rejected, and
                    // the size must hold whole frames, for example multiples of 4 bytes for
                    // stereo.
                    require(rate > 0 && channels > 0 && pcm == null && size % (2 * channels) == 0L) {
                        "Invalid WAV audio layout."
                    }
                    val count = size / (2 * channels)
                    // At 16,000 Hz this allows 96,000 to 320,000 frames.
                    require(count in rate * 6L..rate * MAX_SECONDS.toLong()) {
                        "Use 6–20 seconds of clear speech from one speaker."
                    }
                    // Down-mix interleaved 16-bit samples to mono.
                    pcm = FloatArray(count.toInt()) {
                        var sum = 0f
                        // Reads a signed little-endian sample scaled to [-1, 1), so -32,768 maps
                        // to exactly -1.0.
                        repeat(channels) { sum += input.readWord().toShort() / 32_768f }
                        sum / channels
                    }
                }
                // Chunks are padded to an even length.
                input.seek(next + size + size % 2)
            }
            return prepare(pcm ?: throw IllegalArgumentException("The WAV contains no PCM audio."), rate)
        }
    }

    fun prepare(input: FloatArray, rate: Int): FloatArray {
        // Repeated here because callers may pass raw arrays without going through read.
        require(rate in 8_000..48_000 && input.size in rate * 6..rate * MAX_SECONDS &&
            input.all { it.isFinite() }) {
            "Use a finite 6–20 second speech sample."
        }
        val rms = sqrt(input.sumOf { it * it.toDouble() } / input.size)
        val clipped = input.count { abs(it) >= 0.995f }
        // For a 6-second sample at 8 kHz (48,000 samples), fewer than 960 samples may sit at or
        // near full scale.
        require(rms > 0.002 && clipped / input.size.toDouble() < 0.02) {
            "The sample is silent, too quiet or clipped. Record clear speech without music."
        }
        // Only the first fifteen seconds are kept after resampling.
        val outputSize = minOf(15 * RATE, (input.size * RATE.toLong() / rate).toInt())
        // Aims the RMS at 0.05: an RMS of 0.1 gives 0.5, while 0.01 would give 5.0 and is clamped
        // to 4.0.
        val gain = (0.05 / rms).coerceIn(0.25, 4.0).toFloat()
        return FloatArray(outputSize) { index ->
            val source = index.toDouble() * rate / RATE
            val left = source.toInt().coerceAtMost(input.lastIndex)
            val mix = (source - left).toFloat()
            // Interpolates linearly between neighbouring samples, repeating the last sample at the
            // end.
            val value = input[left] * (1f - mix) + input[minOf(left + 1, input.lastIndex)] * mix
            (value * gain).coerceIn(-0.98f, 0.98f)
        }.also { prepared ->
            require(sqrt(prepared.sumOf { it * it.toDouble() } / prepared.size) > 0.002) {
                "The first fifteen seconds contain too little speech. Record a shorter clear sample."
            }
        }
    }

    /**
     * Unsigned 16-bit little-endian value.
     */
    private fun RandomAccessFile.readWord() = readUnsignedByte() or (readUnsignedByte() shl 8)
    /**
     * 32-bit little-endian value built as a Long so that sizes above Int.MAX_VALUE stay positive.
     */
    private fun RandomAccessFile.readNumber() =
        readWord().toLong() or (readWord().toLong() shl 16)
    private fun RandomAccessFile.readTag() = ByteArray(4).also { readFully(it) }.toString(Charsets.US_ASCII)
}
