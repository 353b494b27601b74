package com.talrotix.keyboard.ui

/** What a left-edge bar chip is *for*, and the glyph drawn on it ([NONE] draws none). */
enum class BarMark(val glyph: String?) {
    /**
     * A null glyph, not an empty string, marks a chip with no text.
     */
    NONE(null),
    LEARN("+"),
    UNKNOWN("?"),
    PERSONAL("C"),
}
