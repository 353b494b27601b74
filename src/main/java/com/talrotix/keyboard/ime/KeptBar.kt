package com.talrotix.keyboard.ime

/**
 * A kept suggestion bar: the stale word it offered and the text tail at
 * the time it closed.
 */
class KeptBar(val staleWord: String, val tailAtClose: String)
