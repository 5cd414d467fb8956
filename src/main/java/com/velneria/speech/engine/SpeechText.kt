/*
 * Normalizes one sentence of up to 240 characters for the model by collapsing whitespace,
 * capitalizing the first letter, mapping some punctuation and ensuring closing punctuation.
 */
package com.velneria.speech.engine

internal object SpeechText {
    const val MAX_CHARACTERS = 240

    fun normalize(input: String): String {
        require(input.isNotBlank()) { "Enter an English sentence first." }
        require(input.length <= MAX_CHARACTERS) {
            "Use up to 240 characters in this prototype."
        }
        var text = input.trim()
            .replace(Regex("\\s+"), " ")
        text = text.replaceFirstChar {
            if (it.isLowerCase()) it.uppercaseChar() else it
        }
        // Replacements run in list order, so "a …" first becomes "a , " and then "a, ".
        listOf(
            "…" to ", ",
            ":" to ",",
            "—" to "-",
            "–" to "-",
            " ," to ",",
            "“" to "\"",
            "”" to "\"",
            "‘" to "'",
            "’" to "'",
        ).forEach { (from, to) -> text = text.replace(from, to) }
        // Blank input was rejected, so the trimmed text is never empty here.
        if (text.last() !in ".!?") text += "."
        return text
    }
}
