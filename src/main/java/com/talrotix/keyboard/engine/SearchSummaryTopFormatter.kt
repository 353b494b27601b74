/*
 * Renders an indexed count as the alphabet character for its index, a colon, then the count.
 */
package com.talrotix.keyboard.engine

internal class SearchSummaryTopFormatter(private val wordPredictor: WordPredictor) :
    (IndexedValue<Int>) -> CharSequence {

    override fun invoke(entry: IndexedValue<Int>): CharSequence =
        "${wordPredictor.alphabet.charOf(entry.index)}:${entry.value}"
}
