/*
 * Orders beam candidates highest score first by comparing b's score against a's.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.WordCandidate

import kotlin.comparisons.compareValues

internal class MergeBeamScoreComparator : Comparator<WordCandidate> {

    override fun compare(a: WordCandidate, b: WordCandidate): Int = compareValues(b.score, a.score)
}
