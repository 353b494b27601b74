/*
 * Builds a one-line debug label for a word candidate: the word, then its scoring factors cut to a
 * few decimals, then its source.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.WordCandidate

internal object WordCandidateDebugLabel : (WordCandidate) -> CharSequence {

    override fun invoke(c: WordCandidate): CharSequence {
        // Multiplying, truncating with toInt and dividing cuts toward zero rather than rounding: a
        // distance of 1.239 becomes 1.23, and the score keeps three places.
        val dtwRounded = (c.dtwDistance * 100f).toInt() / 100f
        val scoreRounded = (c.score * 1000).toInt() / 1000f
        val freqRounded = (c.frequencyWeight * 100f).toInt() / 100f
        val bigramRounded = (c.bigramMultiplier * 100f).toInt() / 100f
        val personalRounded = (c.personalBoost * 100f).toInt() / 100f
        val contactRounded = (c.contactKeep * 100f).toInt() / 100f
        val personalBigramRounded = (c.personalBigram * 100f).toInt() / 100f

        return "${c.word}(d=$dtwRounded,s=$scoreRounded,fw=$freqRounded,bm=$bigramRounded,pb=$personalRounded,ck=$contactRounded,pbm=$personalBigramRounded,${c.source})"
    }
}
