package com.talrotix.keyboard.engine

/** Shared engine thresholds. */
object TalrotixConstants {
    /** Personal count a word needs to be merged into the dictionary. */
    const val MERGE_COUNT = 2

    /** The bar tier of a word tapped [count] times: 0 none, 1 learned, 2 regular, 3 frequent. */
    fun personalTier(count: Int): Int = when {
        count >= 20 -> 3
        count >= 5 -> 2
        count >= MERGE_COUNT -> 1
        else -> 0
    }
}
