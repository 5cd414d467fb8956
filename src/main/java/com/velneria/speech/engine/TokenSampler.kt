/*
 * Samples the next token id from model scores using temperature 0.8, a 95% nucleus over the top
 * 1,000 candidates and a 1.2 repetition penalty on ids already generated; the fixed default seed
 * makes the draws repeatable.
 */
package com.velneria.speech.engine

import java.util.Random

internal class TokenSampler(seed: Long = 42) {
    private val random = Random(seed)

    fun next(logits: FloatArray, generated: Collection<Int>): Int {
        require(logits.isNotEmpty() && logits.all { it.isFinite() }) {
            "The model returned invalid scores."
        }
        val candidates = logits.indices.sortedByDescending { logits[it] }.take(1_000)
        val top = logits[candidates.first()] / 0.8
        // Subtracting the top scaled score keeps exp in range, so the weights fall from 1
        // downward.
        val weights = candidates.map { kotlin.math.exp(logits[it] / 0.8 - top) }
        val total = weights.sum()
        var cumulative = 0.0
        val kept = buildList {
            for (offset in candidates.indices) {
                // Adds candidates in score order until the kept weight reaches 95% of the total,
                // so at least one candidate is always kept.
                if (cumulative >= 0.95 * total) break
                cumulative += weights[offset]
                add(offset)
            }
        }
        val penalized = generated.toSet()
        val adjusted = kept.map {
            val tokenId = candidates[it]
            val logit = logits[tokenId] / 0.8
            if (tokenId in penalized) {
                // The penalty lowers the score either way: 2.0 becomes about 1.67 and -2.0 becomes
                // -2.4.
                if (logit < 0) logit * 1.2 else logit / 1.2
            } else {
                logit
            }
        }
        val maximum = adjusted.max()
        val probabilities = adjusted.map { kotlin.math.exp(it - maximum) }
        var remaining = random.nextDouble() * probabilities.sum()
        probabilities.forEachIndexed { offset, probability ->
            remaining -= probability
            if (remaining <= 0) return candidates[kept[offset]]
        }
        // Reached only if rounding leaves remaining above zero after the loop.
        return candidates[kept.last()]
    }
}
