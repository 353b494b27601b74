/*
 * Bundles a prev string, a word and an integer delta, compared by value.
 */
package com.talrotix.keyboard.ime

data class PairMove(val prev: String, val word: String, val delta: Int)
