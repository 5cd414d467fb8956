/*
 * Turns text into token ids from a vocabulary, added special tokens and a ranked merge list, all
 * read from one directory by the constructor. encode cuts the text at special tokens, each of
 * which becomes one id, and passes the text between them to ordinary. ordinary splits that text
 * into words with a regex, maps each UTF-8 byte to a character and joins neighbouring pieces in
 * merge-rank order before looking each piece up.
 */
package com.velneria.speech.engine

import java.io.File
import java.util.regex.Pattern
import org.json.JSONObject

internal class GptTokenizer(directory: File) {
    private val vocabulary: Map<String, Int>
    private val special: Map<String, Int>
    /**
     * Keyed by the merge line itself, two pieces separated by one space. Blank and # lines are
     * dropped before indexing, so a rank counts only real merges, and a lower rank merges first.
     */
    private val ranks: Map<String, Int>
    private val byteChars: Map<Int, Char>
    private val pattern = Pattern.compile("'s|'t|'re|'ve|'m|'ll|'d| ?\\p{L}+| ?\\p{N}+| ?[^\\p{IsWhite_Space}\\p{L}\\p{N}]+|\\p{IsWhite_Space}+(?!\\P{IsWhite_Space})|\\p{IsWhite_Space}+")
    private val specialPattern: Pattern

    init {
        val vocabJson = JSONObject(File(directory,"vocab.json").readText())
        vocabulary = vocabJson.keys().asSequence().associateWith(vocabJson::getInt)
        val addedTokens = JSONObject(File(directory,"added_tokens.json").readText())
        // The fixed end-of-text entry is added last, so it wins over the same key from
        // added_tokens.json.
        special = addedTokens.keys().asSequence().associateWith(addedTokens::getInt) +
            mapOf("<|endoftext|>" to 50256)
        ranks = File(directory,"merges.txt").readLines()
            .filter { it.isNotBlank() && !it.startsWith("#") }
            .withIndex()
            .associate { (index,line) -> line to index }
        // Printable bytes map to themselves; the rest are shifted above 255.
        val bytes = ArrayList<Int>().apply {
            addAll(33..126); addAll(161..172); addAll(174..255)
        }
        val chars = ArrayList(bytes)
        var extra = 0
        for (value in 0..255) if (value !in bytes) {
            bytes.add(value)
            chars.add(256 + extra++)
        }
        byteChars = bytes.zip(chars).associate { it.first to it.second.toChar() }
        // Longest tokens first so overlapping special tokens match greedily.
        specialPattern = Pattern.compile(special.keys.sortedByDescending(String::length)
            .joinToString("|") { Pattern.quote(it) })
    }

    fun encode(text: String): LongArray {
        val ids = ArrayList<Long>()
        val matcher = specialPattern.matcher(text)
        var offset = 0
        while (matcher.find()) {
            ordinary(text.substring(offset, matcher.start()), ids)
            ids.add(special.getValue(matcher.group()).toLong())
            offset = matcher.end()
        }
        ordinary(text.substring(offset), ids)
        return ids.toLongArray()
    }

    private fun ordinary(text: String, out: MutableList<Long>) {
        val words = pattern.matcher(text)
        while (words.find()) {
            // Masking with 255 turns signed Kotlin bytes into 0..255 before the table lookup.
            val token = words.group().toByteArray(Charsets.UTF_8).map { byteChars.getValue(it.toInt() and 255).toString() }
                .toMutableList()
            // Repeatedly merge the adjacent pair with the lowest merge rank.
            while (token.size > 1) {
                val pair = (0 until token.lastIndex).map { "${token[it]} ${token[it + 1]}" }
                    .minByOrNull { ranks[it] ?: Int.MAX_VALUE } ?: break
                if (pair !in ranks) break
                var index = 0
                while (index < token.lastIndex) {
                    // Merges run left to right without overlap: with pieces a, a, a and pair "a
                    // a", the result is aa, a.
                    if (token[index] + " " + token[index + 1] == pair) {
                        token[index] = token[index] + token.removeAt(index + 1)
                    }
                    index++
                }
            }
            // getValue throws if a merged piece is missing from the vocabulary.
            token.forEach { out.add(vocabulary.getValue(it).toLong()) }
        }
    }
}
