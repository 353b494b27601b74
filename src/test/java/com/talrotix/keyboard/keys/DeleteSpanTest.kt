/*
 * Tests DeleteSpan, which counts the characters to delete back or forward from the cursor for n
 * units of words, pieces or whole graphemes. It also covers a selection counted as the first unit
 * and the slide distance per unit. BackspaceUnit derives the granularity from its flags and can
 * freeze it with fix until release.
 */
package com.talrotix.keyboard.keys

import com.talrotix.keyboard.keys.DeleteSpan.Granularity
import org.junit.Assert.assertEquals
import org.junit.Test

class DeleteSpanTest {
    @Test
    fun wordsTakeTheirSpacesAndLineBreaksAreUnits() {
        // A word takes its trailing space: "foo " is 4 and "world foo " is 10. A line break is its
        // own unit, so "world " plus "\n" gives 7. In "a\r\n  " the CRLF and its spaces form one
        // 4-character unit. Forward, "  ab" plus "\n" gives 5.
        assertEquals(4, DeleteSpan.words("hello world foo ", 1))
        assertEquals(10, DeleteSpan.words("hello world foo ", 2))
        assertEquals(7, DeleteSpan.words("a\nworld ", 2))
        assertEquals(4, DeleteSpan.words("a\r\n  ", 1))
        assertEquals(5, DeleteSpan.wordsForward("  ab\ncd", 2))
    }

    @Test
    fun piecesSplitAtMarksAndKeepShortInnerApostrophes() {
        val mail = "Hello there img22@gmail.com"
        // Each piece adds a segment ending at a mark: "com" is 3, "gmail." brings it to 9,
        // "img22@" to 15 and "there " to 21.
        assertEquals(listOf(3, 9, 15, 21), (1..4).map { DeleteSpan.pieces(mail, it) })
        // The short "'s" tail stays with its word (4), while "o'clock" splits at the apostrophe,
        // leaving 5 for "clock". Forward, "@gmail." is 7 and the second piece reaches 10.
        assertEquals(4, DeleteSpan.pieces("it's", 1))
        assertEquals(5, DeleteSpan.pieces("o'clock", 1))
        assertEquals(7, DeleteSpan.piecesForward("@gmail.com", 1))
        assertEquals(10, DeleteSpan.piecesForward("@gmail.com", 2))
    }

    @Test
    fun charsWalkWholeGraphemes() {
        assertEquals(4, DeleteSpan.chars("\uD83C\uDDEB\uD83C\uDDF7", 1))             // flag pair
        assertEquals(2, DeleteSpan.chars("\uD83C\uDDEB\uD83C\uDDF7\uD83C\uDDE9", 1)) // unpaired third
        assertEquals(4, DeleteSpan.chars("x\uD83D\uDC4D\uD83C\uDFFD", 1))            // skin tone
        assertEquals(2, DeleteSpan.chars("a\uD83C\uDFFD", 1))                        // tone after text
        assertEquals(5, DeleteSpan.chars("\uD83D\uDC69\u200D\uD83D\uDCBB", 1))      // ZWJ sequence
        assertEquals(3, DeleteSpan.chars("1\uFE0F\u20E3", 1))                        // keycap
        // The CRLF counts as one unit, so two units are "\r\n" plus "b", giving 3.
        assertEquals(3, DeleteSpan.chars("ab\r\n", 2))
    }

    @Test
    fun stagedCountsASelectionAsTheFirstUnit() {
        val text = "hello world foo "
        // The first argument, 5, stands for the selection as unit one, and two more words add
        // "world foo " to reach 15. A count of 0 deletes nothing even with a selection.
        assertEquals(15, DeleteSpan.staged(5, text, 3, Granularity.WORDS))
        assertEquals(4, DeleteSpan.staged(0, text, 1, Granularity.WORDS))
        assertEquals(0, DeleteSpan.staged(5, text, 0, Granularity.CHARS))
        assertEquals(3, DeleteSpan.staged(0, "a.com", 1, Granularity.PIECES))
    }

    @Test
    fun slideStepPerUnit() {
        // With true the default is 18, and passing 20 gives 16; with false the passed 50 comes
        // back unchanged.
        assertEquals(18f, DeleteSpan.slideDpPerUnit(true), 0.001f)
        assertEquals(16f, DeleteSpan.slideDpPerUnit(true, 20f), 0.001f)
        assertEquals(50f, DeleteSpan.slideDpPerUnit(false, 50f), 0.001f)
    }

    @Test
    fun backspaceUnitFlipsAndFreezes() {
        // The default is WORDS and flipped gives CHARS. charMode plus stopsAtPunctuation gives
        // PIECES. After fix, clearing charMode leaves PIECES, and release goes back to the
        // flag-derived CHARS.
        val unit = BackspaceUnit()
        assertEquals(Granularity.WORDS, unit.granularity)
        unit.flipped = true
        assertEquals(Granularity.CHARS, unit.granularity)
        unit.charMode = true
        unit.stopsAtPunctuation = true
        assertEquals(Granularity.PIECES, unit.granularity)
        unit.fix()
        unit.charMode = false
        unit.fix()
        assertEquals(Granularity.PIECES, unit.granularity)
        unit.release()
        assertEquals(Granularity.CHARS, unit.granularity)
    }
}
