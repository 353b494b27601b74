package com.talrotix.keyboard.ime

/** One autocorrection that can be undone: what was typed, what replaced it, and where it ends. */
class AutocorrectUndo(val typed: String, val corrected: String, val end: Int)
