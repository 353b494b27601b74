package com.talrotix.keyboard.ime

/**
 * The word the cursor sits inside — `head` before the cursor, `tail` after.
 */
data class WordAround(val head: String, val tail: String)
