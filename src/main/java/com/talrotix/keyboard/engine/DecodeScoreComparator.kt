/*
 * Sorts word candidates best-first by score.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.WordCandidate

// Orders candidates by descending score.
internal class DecodeScoreComparator : Comparator<WordCandidate> {

    /**
     * Swapping b and a reverses natural order, so higher scores sort earlier.
     */
    override fun compare(a: WordCandidate, b: WordCandidate): Int = compareValues(b.score, a.score)
}
