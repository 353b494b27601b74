/*
 * Chains a base entry comparator with an ascending-key tiebreak.
 */
package com.talrotix.keyboard.engine

internal class NextWordsKeyTieComparator(
    private val base: Comparator<Map.Entry<Int, Int>>,
) : Comparator<Map.Entry<Int, Int>> {

    override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>): Int {
        var r = base.compare(a, b)
        // Map keys are distinct, so this makes the final order total.
        if (r == 0) r = compareValues(a.key, b.key)
        return r
    }
}
