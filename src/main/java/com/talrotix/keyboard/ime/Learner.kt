package com.talrotix.keyboard.ime

/** A word of letters, with apostrophes only between letters. */
private val WORD_RE = Regex("^\\p{L}+(?:'\\p{L}+)*$")

/**
 * More than 40 chars is never learned; "don't" passes, "'tis" doesn't.
 */
fun learnable(w: String) = w.length <= 40 && WORD_RE.matches(w)
