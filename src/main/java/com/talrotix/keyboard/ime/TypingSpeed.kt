package com.talrotix.keyboard.ime

/** Words per minute over the words typed lately, counting five letters as a word. */
class TypingSpeed {
    private var letters = 0
    private var millis = 0L
    private var words = 0

    /** Folds one word in; the speed to show, or null until it means something. */
    fun logWord(startMs: Long, endMs: Long, letters: Int): Float? {
        val spent = endMs - startMs
        if (spent <= 0 || letters <= 0) return rate()
        // Old words fade so the figure follows the current pace.
        if (words >= WINDOW_WORDS) {
            this.letters = this.letters * (WINDOW_WORDS - 1) / WINDOW_WORDS
            millis = millis * (WINDOW_WORDS - 1) / WINDOW_WORDS
        } else words++
        this.letters += letters
        millis += spent
        return rate()
    }

    fun rate(): Float? =
        if (millis <= 0 || letters < LETTERS_PER_WORD) null
        else letters / LETTERS_PER_WORD.toFloat() / (millis / 60_000f)

    fun clear() {
        letters = 0
        millis = 0L
        words = 0
    }

    private companion object {
        const val LETTERS_PER_WORD = 5
        const val WINDOW_WORDS = 10
    }
}
