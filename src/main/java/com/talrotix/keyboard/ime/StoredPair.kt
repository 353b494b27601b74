package com.talrotix.keyboard.ime

/** a stored word pair, with its count. */
data class StoredPair(val prev: String, val next: String, val count: Int)
