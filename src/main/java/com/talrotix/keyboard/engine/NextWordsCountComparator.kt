/*
 * Sorts map entries by value, largest first; keys play no part here.
 */
package com.talrotix.keyboard.engine

internal class NextWordsCountComparator : Comparator<Map.Entry<Int, Int>> {

    override fun compare(a: Map.Entry<Int, Int>, b: Map.Entry<Int, Int>): Int = compareValues(b.value, a.value)
}
