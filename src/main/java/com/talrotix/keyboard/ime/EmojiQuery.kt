package com.talrotix.keyboard.ime

/**
 * The emoji-search search bar's text, and the logic that grows it.
 *
 * The search box is a buffer we own, built from exactly the keys that
 * produced it: tapping a key, typed text, space, backspace, and a decoded
 * swipe word. This class is that buffer.
 *
 *  - A swipe opens a word; when it is decoded, the decoded word replaces
 *    everything from the start of that word to the end.
 *  - Backspace removes one code point at a time.
 */
class EmojiQuery {

    var text: String = ""
        private set

    /**
     * Where the word we are currently building begins, or `-1` if we are at
     * the top level.
     *
     * Tapped characters join the word. A swipe makes the whole word a single
     * unit, so [decoded] can replace everything from here to the end.
     */
    private var wordFrom = -1

    /** True once the thing we are currently typing is a swipe, not a keystroke. */
    private var swiped = false

    /** Maximum length of the query, in chars. */
    companion object {
        /**
         * Counted in UTF-16 chars, so a surrogate-pair emoji uses two.
         */
        const val MAX_LEN = 40
    }

    /** Is there an open word being built? */
    val inWord: Boolean
        get() = wordFrom >= 0

    /** Reset at the start of a fresh search (picker opened). */
    fun clear() {
        text = ""
        settle()
    }

    /** A character was tapped: it should join the word being built. */
    fun tapped(s: String) {
        startWord()
        append(s)
    }

    /** Literal typed text: a complete insertion, not a word in progress. */
    fun typed(s: String) {
        settle()
        append(s)
    }

    fun space() {
        settle()
        // Never a leading or doubled space.
        if (text.isNotEmpty() && !text.endsWith(' ') && text.length < MAX_LEN) {
            text += " "
        }
    }

    /**
     * A swipe is starting: the word you are about to build will be decoded,
     * and should come out whole.
     */
    fun beginSwipe() {
        startWord()
        swiped = true
    }

    /** The swipe decoded to [word]; replace the word you were looking at with it. */
    fun decoded(word: String) {
        if (wordFrom >= 0 && swiped) {
            // The word stays open, so a repeated decode replaces the earlier result instead of
            // adding to it.
            text = (text.substring(0, wordFrom) + word.lowercase()).take(MAX_LEN)
        }
    }

    /**
     * One backspace.
     *
     * Removes a single code point. Returns whether anything was deleted, so
     * the caller knows whether it needs to fall back to the host app's own
     * backspace.
     */
    fun backspace(): Boolean {
        // Closing the word first keeps a later decoded from overwriting what remains.
        settle()
        if (text.isEmpty()) return false
        // Character at a time — by code point, because that is what the box shows.
        val cut = text.offsetByCodePoints(text.length, -1)
        text = text.substring(0, cut)
        return true
    }

    // --- Word bookkeeping -----------------------------------------------

    private fun startWord() {
        // Only the first call records the start, so later taps and a swipe extend the same word.
        if (wordFrom < 0) wordFrom = text.length
    }

    /** End the current word. */
    private fun settle() {
        wordFrom = -1
        swiped = false
    }

    private fun append(s: String) {
        // All or nothing: text that would pass MAX_LEN is dropped whole, not cut. At 38 chars,
        // appending "abc" (41) leaves text unchanged.
        if (text.length + s.length <= MAX_LEN) text += s
    }
}
