package com.talrotix.keyboard.keys

/**
 * Span arithmetic for the delete gestures.
 *
 * The backward methods take the text before the caret and return the count of
 * chars to remove immediately before the caret; the forward variants take the
 * text after the caret and return the count of chars to remove after it.
 */
internal object DeleteSpan {

    /**
     * Unit of a delete span: whole characters (graphemes), words, or pieces
     * (see [pieces]).
     */
    internal enum class Granularity { CHARS, WORDS, PIECES }

    /** Default dp of slide per deleted word. */
    internal const val WORD_STEP_DP = 40

    /** Floor (dp) of the slide per deleted char. */
    private const val MIN_CHAR_STEP_DP = 16f

    /** Lower bound (dp) of the word step. */
    const val MIN_WORD_STEP_DP = 20

    /** Upper bound (dp) of the word step. */
    const val MAX_WORD_STEP_DP = 80

    /** Share of the word step slid per deleted char. */
    private const val CHAR_STEP_SHARE = 0.45f

    /** dp of slide per deleted unit: [wordStepDp] per word, or [CHAR_STEP_SHARE] of it (at least [MIN_CHAR_STEP_DP]) per char. */
    fun slideDpPerUnit(charMode: Boolean, wordStepDp: Float = WORD_STEP_DP.toFloat()): Float =
        if (charMode) (wordStepDp * CHAR_STEP_SHARE).coerceAtLeast(MIN_CHAR_STEP_DP) else wordStepDp

    /** Chars to delete for [units] units: a selection counts as the first unit, the rest are walked [granularity]-wise in [before]. */
    fun staged(selectionLength: Int, before: CharSequence, units: Int,
               granularity: Granularity): Int =
        when {
            // Zero or negative units delete nothing, even with a selection.
            units <= 0 -> 0
            // With a selection of 5 and 3 units, the result is 5 plus two units walked back from
            // the caret.
            selectionLength <= 0 -> walk(before, units, granularity)
            else -> selectionLength + walk(before, units - 1, granularity)
        }

    private fun walk(text: CharSequence, units: Int, g: Granularity): Int = when (g) {
        Granularity.CHARS -> chars(text, units)
        Granularity.WORDS -> words(text, units)
        Granularity.PIECES -> pieces(text, units)
    }

    /**
     * Characters occupied by the [units] words ending at the caret. A word is a
     * maximal run of non-whitespace together with the spaces after it:
     *   "hello world foo " -> 1: "foo ", 2: "world foo ".
     * A line break (a "\r\n" pair counts as one) is a unit of its own:
     *   "a\nworld " 2 -> "\nworld ".
     */
    fun words(text: CharSequence, units: Int): Int {
        if (units <= 0) return 0
        var i = text.length
        var words = 0
        while (words < units && i > 0) {
            // A run of spaces with nothing before it still counts as one unit, taking the whole
            // text.
            i = backOverSpaces(text, i)
            words++
            val len = breakEndingAt(text, i)
            // Spaces were stripped first, so spaces after a line break go out with it: "a\n  "
            // with 1 unit gives "\n  ".
            if (len > 0) {
                i -= len
            } else {
                while (i > 0 && !text[i - 1].isWhitespace()) i--
            }
        }
        return text.length - i
    }

    /**
     * Walk back [units] pieces. A piece is a run of letters, digits, combining
     * marks and short inner apostrophes, plus the specials (@ . : / ...) after
     * it; specials before it go along only when they start the token.
     * "Hello there img22@gmail.com" -> "com", "gmail.", "img22@", then "there ".
     * A line break is a unit of its own, as in [words].
     */
    fun pieces(text: CharSequence, units: Int): Int {
        if (units <= 0) return 0
        var i = text.length
        var count = 0
        while (count < units && i > 0) {
            i = backOverSpaces(text, i)
            val breakLen = breakEndingAt(text, i)
            if (breakLen > 0) {
                i -= breakLen
            } else {
                while (i > 0 && isMark(text[i - 1])) i--   // specials after the piece
                while (i > 0 && (isPieceChar(text[i - 1]) || isInnerApostrophe(text, i - 1))) i--
                val pieceStart = i                           // start of the piece content
                while (i > 0 && isMark(text[i - 1])) i--    // specials before the piece
                if (i > 0 && !text[i - 1].isWhitespace()) i = pieceStart  // not the token start: leave them
            }
            count++
        }
        return text.length - i
    }

    /** A mark: any non-whitespace char that is not a piece char (@ . : / and the like). */
    private fun isMark(c: Char) = !c.isWhitespace() && !isPieceChar(c)

    /** A SHORT apostrophe INSIDE a word (Nick's / it's: 1-2 letters after) absorbs; a closing quote after a longer word, or a leading one, does not. */
    private fun isInnerApostrophe(text: CharSequence, i: Int): Boolean {
        if (text[i] != '\'' && text[i] != '\u2019') return false
        if (i == 0 || !text[i - 1].isLetter()) return false
        var k = i + 1
        while (k < text.length && text[k].isLetter()) k++
        val after = k - i - 1
        // Letters are counted to the end of the given text, which in the backward walk is the
        // caret: "Nick's" (1) and "they're" (2) keep the apostrophe, while in "o'clock" (5) it is
        // a mark, so "clock" is a piece of its own.
        return after in 1..2
    }

    /** Content of a piece: letters, digits and combining marks. */
    private fun isPieceChar(c: Char): Boolean = when {
        c.isLetterOrDigit() -> true                                             // letters + numbers
        // Character.getType returns an Int while the category constants are Byte, hence toInt().
        // Combining marks stay inside a piece, so an accent does not split it.
        Character.getType(c).let { it == Character.NON_SPACING_MARK.toInt() ||
            it == Character.ENCLOSING_MARK.toInt() ||
            it == Character.COMBINING_SPACING_MARK.toInt()
        } -> true
        else -> false
    }

    /*
     * Forward twins of [words] / [pieces]: each unit takes the spaces before it,
     * then the word or piece. A line break right after those spaces is a unit
     * of its own. Returns the count of chars after the caret.
     */

    /** pieces() mirrored: forward unit = leading spaces + leading specials + piece content + trailing specials; short inner apostrophes stay in the piece (see [pieces]). */
    fun piecesForward(text: CharSequence, units: Int): Int {
        if (units <= 0) return 0
        var i = 0
        var count = 0
        while (count < units && i < text.length) {
            // A line break stops the skip so it is counted as its own unit below.
            while (i < text.length && text[i].isWhitespace() && !isLineBreak(text[i])) i++
            count++
            if (i < text.length && isLineBreak(text[i])) {
                // A "\r\n" pair advances by 2 as one unit; a lone "\r", "\n", U+2028 or U+2029 by
                // 1.
                i += if (text[i] == '\r' && i + 1 < text.length && text[i + 1] == '\n') 2 else 1
                continue                                                        // a line break is a unit of its own
            }
            // Unlike the backward walk, leading specials are always taken here, so "@gmail.com"
            // forward gives "@gmail." then "com".
            while (i < text.length && isMark(text[i])) i++                     // its leading marks/specials
            while (i < text.length && (isPieceChar(text[i]) || isInnerApostrophe(text, i))) i++
            while (i < text.length && isMark(text[i])) i++                     // its trailing
        }
        // i started at 0, so it is the count of chars after the caret.
        return i
    }

    fun wordsForward(text: CharSequence, units: Int): Int {
        if (units <= 0) return 0
        var i = 0
        var words = 0
        while (words < units && i < text.length) {
            while (i < text.length && text[i].isWhitespace() && !isLineBreak(text[i])) i++
            words++
            if (i < text.length && isLineBreak(text[i])) {
                i += if (text[i] == '\r' && i + 1 < text.length && text[i + 1] == '\n') 2 else 1
                continue
            }
            // Line breaks are whitespace too, so a word never swallows one.
            while (i < text.length && !text[i].isWhitespace()) i++
        }
        return i
    }

    /** Skip spaces/tabs (not line breaks) backward from [end]; returns the new end. */
    private fun backOverSpaces(text: CharSequence, end: Int): Int {
        var i = end
        while (i > 0 && text[i - 1].isWhitespace() && !isLineBreak(text[i - 1])) i--
        return i
    }

    /** Length of the line break ending at [end] (2 for "\r\n", else 1), or 0 if the
     *  char before [end] isn't a break or [end] is 0. */
    private fun breakEndingAt(text: CharSequence, end: Int): Int = when {
        end <= 0 -> 0
        isLineBreak(text[end - 1]) ->
            if (end >= 2 && text[end - 1] == '\n' && text[end - 2] == '\r') 2 else 1
        else -> 0
    }

    private fun isLineBreak(c: Char) =
        c == '\n' || c == '\r' || c == '\u2028' || c == '\u2029'

    /** Chars occupied by the [units] graphemes ending at the caret. */
    fun chars(text: CharSequence, units: Int): Int {
        if (units <= 0) return 0
        var i = text.length
        var graphemes = 0
        while (graphemes < units && i > 0) {
            // grapheme() returns at least 1 whenever i > 0, so each pass moves back and the loop
            // ends.
            i -= grapheme(text, i)
            graphemes++
        }
        return text.length - i
    }

    /** Length of the extended grapheme cluster ending at [end] (0 when [end] <= 0). */
    fun grapheme(text: CharSequence, end: Int = text.length): Int {
        if (end <= 0) return 0
        val cpStart = codePointStart(text, end)
        // Modifiers after a base fold into it: "1" + U+FE0F + U+20E3 starts 3 chars back, and an
        // emoji plus a skin tone spans 4 chars.
        var start = baseStart(text, cpStart)
        while (true) {
            val cp = Character.codePointAt(text, start)
            if (isRegional(cp)) {
                // An even run means this indicator closes a flag pair: take its partner too.
                if (regionalRun(text, start) % 2 == 0) {
                    start = codePointStart(text, start)
                }
            } else if (cp == '\n'.code) {
                // "\r\n" is one cluster.
                if (start > 0 && text[start - 1] == '\r') start -= 1
            } else if (isPictographic(cp) && start >= 2 && text[start - 1] == '\u200D') {
                // The ZWJ sits just before start, and the code point before it, with its own
                // modifiers stripped, must also be pictographic for the join to hold. The loop
                // then repeats, so a chain of ZWJ-joined emoji is one cluster; if the join fails,
                // start stays put and the ZWJ is later a unit of its own.
                val joined = baseStart(text, codePointStart(text, start - 1))
                if (isPictographic(Character.codePointAt(text, joined))) {
                    start = joined
                    continue
                }
            }
            return end - start
        }
    }

    /** Code point boundary walked back by one, stepping over a surrogate pair. */
    private fun codePointStart(text: CharSequence, end: Int): Int {
        var i = end - 1
        // Only a valid high-low pair is stepped over as one; a lone surrogate is one char. Every
        // caller passes end > 0, so the result is never negative.
        if (i > 0 && Character.isLowSurrogate(text[i]) && Character.isHighSurrogate(text[i - 1])) i -= 1
        return i
    }

    /** Steps back from [start] over variation selectors, tag characters, a keycap
     *  mark and skin-tone modifiers after an emoji, to the base code point. */
    private fun baseStart(text: CharSequence, start: Int): Int {
        var i = start
        while (i > 0) {
            val cp = Character.codePointAt(text, i)
            val prev = codePointStart(text, i)
            when {
                isSelectorOrTag(cp) -> i = prev
                cp == 0x20E3 -> i = prev
                // A skin tone folds back only after a pictographic code point; after other text it
                // stays apart.
                isSkinTone(cp) && isPictographic(Character.codePointAt(text, prev)) -> i = prev
                else -> break
            }
        }
        return i
    }

    /** Code points in the regional-indicator run ending at the boundary [start]. */
    private fun regionalRun(text: CharSequence, start: Int): Int {
        // The run includes the indicator at start, so the second indicator of a pair gives 2
        // (even) and an unpaired third gives 3.
        var run = 1
        var i = start
        while (i > 0) {
            i = codePointStart(text, i)
            if (!isRegional(Character.codePointAt(text, i))) break
            run++
        }
        return run
    }

    private fun isPictographic(cp: Int) =
        cp in 0x1F000..0x1FAFF ||
            cp in 0x2600..0x27BF ||
            cp in 0x2300..0x23FF ||
            cp in 0x2B00..0x2BFF ||
            cp in 0x2190..0x21FF ||
            cp == 0x00A9 || cp == 0x00AE || cp == 0x203C || cp == 0x2049 || cp == 0x2122 || // ©®‼⁉™
            cp == 0x2139 || cp == 0x3030 || cp == 0x303D || cp == 0x3297 || cp == 0x3299    // ℹ〰〽㊗㊙

    private fun isRegional(cp: Int) = cp in 0x1F1E6..0x1F1FF
    private fun isSelectorOrTag(cp: Int) =
        cp in 0xFE00..0xFE0F ||          // variation selectors VS1-VS16
            cp in 0xE0100..0xE01EF ||    // VS17-VS256
            cp in 0xE0020..0xE007F       // tag characters
    private fun isSkinTone(cp: Int) = cp in 0x1F3FB..0x1F3FF
}
