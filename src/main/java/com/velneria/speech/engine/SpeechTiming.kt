/*
 * Describes when a span of text is spoken, as character offsets plus a start time and duration in
 * seconds. read parses a JSON timing array and checks it against the text length, and active picks
 * the span playing at a given playback time.
 */
package com.velneria.speech.engine

import org.json.JSONArray

data class SpeechTiming(
    val start: Int,
    val end: Int,
    val seconds: Double,
    val duration: Double,
) {
    companion object {
        /**
         * A null array, a missing field, a bad value or a broken ordering all yield an empty list,
         * so no partial result is returned.
         */
        fun read(array: JSONArray?, textLength: Int): List<SpeechTiming> = runCatching {
            array?.let { raw ->
                val segments = (0 until raw.length()).map { index ->
                    val item = raw.getJSONObject(index)
                    SpeechTiming(
                        item.getInt("start"),
                        item.getInt("end"),
                        item.getDouble("seconds"),
                        item.getDouble("duration"),
                    ).also { segment ->
                        require(segment.start >= 0 && segment.start + 1 <= segment.end)
                        require(
                            segment.end <= textLength &&
                                segment.seconds.isFinite() &&
                                segment.seconds >= 0 &&
                                segment.duration.isFinite() &&
                                segment.duration > 0,
                        )
                    }
                }
                // Adjacent spans may not overlap in the text, and each span must finish playing no
                // later than 1 ms after the next one starts.
                require(
                    segments.zipWithNext().all { (left, right) ->
                        left.end <= right.start &&
                            left.seconds + left.duration <=
                            right.seconds + 0.001
                    },
                )
                segments
            } ?: emptyList()
        }.getOrDefault(emptyList())

        fun active(
            parts: List<SpeechTiming>,
            milliseconds: Int,
        ): SpeechTiming? = parts.firstOrNull {
            // Start is inclusive and end exclusive, so a span at 1.0 s lasting 0.5 s matches 1000
            // to 1499 ms; the first match wins.
            milliseconds / 1000.0 >= it.seconds &&
                milliseconds / 1000.0 < it.seconds + it.duration
        }
    }
}
