/*
 * Extends a base entry comparator with a tiebreak on the trie frequency of each entry's key,
 * higher frequency first.
 */
package com.talrotix.keyboard.engine

internal class NextWordsFrequencyTieComparator(
    private val base: Comparator<Map.Entry<Int, Int>>,
    private val wordPredictor: WordPredictor,
) : Comparator<Map.Entry<Int, Int>> {

    override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>): Int {
        var r = base.compare(a, b)
        // Passing b before a makes the tiebreak descending.
        if (r == 0) r = compareValues(wordPredictor.trie.frequency(b.key), wordPredictor.trie.frequency(a.key))
        return r
    }
}
