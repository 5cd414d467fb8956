/*
 * Holds one piece of text and its start-inclusive, end-exclusive offsets in the source passage.
 */
package com.velneria.speech.engine

internal data class SpeechPart(val text: String, val start: Int, val end: Int)
