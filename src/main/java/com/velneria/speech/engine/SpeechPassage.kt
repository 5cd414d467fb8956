/*
 * Splits a passage of up to 50,000 characters into pieces for speech, each with no leading or
 * trailing whitespace and carrying its offsets in the source.
 */
package com.velneria.speech.engine

internal object SpeechPassage {
    const val MAX_CHARACTERS = 50_000

    fun split(source: String): List<SpeechPart> {
        require(source.isNotBlank()) { "Enter some English text first." }
        require(source.length <= MAX_CHARACTERS) {
            "Read documents in sections of up to 50000 characters."
        }
        val parts = mutableListOf<SpeechPart>()
        var index = 0
        while (index < source.length) {
            while (index < source.length && source[index].isWhitespace()) index++
            if (index == source.length) break
            // The first piece is capped at 110 characters and later pieces at 160.
            val limit = if (parts.isEmpty()) 110 else 160
            val rawEnd = minOf(index + limit, source.length)
            var end = rawEnd
            if (end < source.length) {
                // Backs off one character so that a surrogate pair is not split.
                if (
                    source[end].isLowSurrogate() &&
                    source[end - 1].isHighSurrogate()
                ) {
                    end--
                }
                val preferred = (index until end).lastOrNull { source[it].isWhitespace() }
                // Breaks at the last whitespace only if it lies beyond a third of the limit; with
                // limit 160 from index 0, whitespace at 40 is ignored and the cut stays at 160,
                // but whitespace at 60 is used.
                if (preferred != null && preferred > index + limit / 3) end = preferred
            }
            // Leading whitespace was skipped at the top of the loop, so each piece has at least
            // one character.
            while (end > index && source[end - 1].isWhitespace()) end--
            parts += SpeechPart(source.substring(index, end), index, end)
            index = end
        }
        return parts
    }
}
