/*
 * Checks the pure autospace helpers one verdict at a time. It covers whether a tapped or swiped
 * word earns a space, which token sits before the caret, and which refusal stops a retraction and
 * in what order. It also covers the millisecond timings and how marks, spaces and backspace
 * interact.
 */
package com.talrotix.keyboard.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class AutospaceRulesTest {
    /**
     * The defaults describe an enabled, tapped, multi-letter dictionary word, so each assert
     * changes only the flags it names.
     */
    private fun tapped(
        enabled: Boolean = true, swipe: Boolean = false, literal: String = "word", isWord: Boolean = true,
        standalone: Boolean = false, address: Boolean = false, joined: Boolean = false,
        joinedWord: Boolean = false, apostrophe: Boolean = false, noToken: Boolean = false,
    ) = autospacesTappedWord(enabled, swipe, literal, isWord, standalone, address, joined, joinedWord, apostrophe, noToken)

    @Test
    fun tappedWordSpaceGatesAndJoins() {
        assertTrue(tapped())
        assertFalse(tapped(enabled = false))
        assertFalse(tapped(swipe = true))
        assertFalse(tapped(address = true, joined = true, joinedWord = true))
        assertFalse(tapped(noToken = true))
        assertTrue(tapped(joined = true, joinedWord = true, isWord = false))
        // After an apostrophe join, the literal oo earns the space and o does not.
        assertTrue(tapped(joined = true, apostrophe = true, literal = "oo"))
        assertFalse(tapped(joined = true, apostrophe = true, literal = "o"))
        // A lone a is spaced only when it is standalone and not joined.
        assertFalse(tapped(joined = true, literal = "a", standalone = true))
        assertTrue(tapped(literal = "a", standalone = true))
        assertFalse(tapped(literal = "a"))
        assertFalse(tapped(literal = "ab", isWord = false))
        assertTrue(autospacesSwipedWord(true, false, false))
        assertFalse(autospacesSwipedWord(true, true, false))
    }

    @Test
    fun tokenBeforeTheCaret() {
        assertTrue(joinedByApostrophe("l’"))
        assertFalse(joinedByApostrophe(""))
        assertEquals("c", tailAfterLastApostrophe("a'b’c"))
        assertEquals("", tailAfterLastApostrophe("loo"))
        assertEquals("ap", joinedTokenForAutospace("see ap"))
        // The token 3.14 yields empty, while chien- keeps its hyphen.
        assertEquals("", joinedTokenForAutospace("pi 3.14"))
        assertEquals("chien-", joinedTokenForAutospace("un chien-"))
        assertTrue(joinsPrecedingToken("chien-"))
        // Empty text, a trailing space, an opening bracket and an inverted question mark do not
        // join.
        listOf("", "a ", "(", "¿").forEach { assertFalse(it, joinsPrecedingToken(it)) }
        assertEquals("there", wordBeforeAutospace("hello there "))
        assertEquals("", wordBeforeAutospace("hello"))
    }

    @Test
    fun retractionRefusalsInOrder() {
        // Refusals are checked in a fixed order: a false first argument gives space before the 2
        // can give word.
        assertEquals("space", retractRefusal(false, 2, 999, 100, false))
        assertEquals("word", retractRefusal(true, 2, 999, 100, false))
        // A value of 101 against 100 is late, while 100 itself is not.
        assertEquals("late", retractRefusal(true, 0, 101, 100, true))
        assertNull(retractRefusal(true, 0, 100, 100, true))
        assertEquals("prefix", retractRefusal(true, 0, 0, 100, false))
        assertEquals("shift", retractRefusal(true, 0, 0, 100, false, shifted = true))
        assertEquals("held", retractRefusal(true, 0, 0, 100, true, swipeStartedFirst = true))
        assertTrue(retractsAutospace(true, 0, 50, 100, true))
        // Only a capital F that matches the learned AirFrance counts.
        assertTrue(learnedCamelPrefix("air", 'F', listOf("AirFrance")))
        assertFalse(learnedCamelPrefix("air", 'f', listOf("Airfrance")))
        assertFalse(learnedCamelPrefix("air", 'F', listOf("Airfrance")))
    }

    @Test
    fun timings() {
        assertEquals(1500L, shiftRetractMs(800))
        assertEquals(2000L, shiftRetractMs(2000))
        // From 1000 and 400, a third argument of -1 leaves 600, 700 leaves 300, and 300 leaves 0.
        assertEquals(600L, retractClockMs(1000, 400, -1))
        assertEquals(300L, retractClockMs(1000, 400, 700))
        assertEquals(0L, retractClockMs(1000, 400, 300))
        assertEquals(200L, staleTimeoutMs(50))
        assertEquals(600L, staleTimeoutMs(300))
        assertEquals(250L, singleLetterDelayMs(100, 250))
        // With 300 and 1000, a second argument of 900 cuts the wait to 200, 500 cuts it to 0, and
        // -1 or 1200 leave the full 300.
        assertEquals(300L, autospaceWait(300, -1, 1000))
        assertEquals(200L, autospaceWait(300, 900, 1000))
        assertEquals(0L, autospaceWait(300, 500, 1000))
        assertEquals(300L, autospaceWait(300, 1200, 1000))
    }

    @Test
    fun marksSpacesAndBackspace() {
        assertTrue(hugsPreviousWord("."))
        assertFalse(hugsPreviousWord(".."))
        assertTrue(spaceFollowsMark(true, true, ",", "x"))
        assertTrue(spaceFollowsMark(true, true, ",", null))
        // No space follows when the text after already starts with a space or with a closing
        // bracket.
        assertFalse(spaceFollowsMark(true, true, ",", " x"))
        assertFalse(spaceFollowsMark(true, true, ",", ")"))
        assertFalse(spaceFollowsMark(true, false, ",", "x"))
        assertFalse(spaceFollowsMark(true, true, "(", "x"))
        assertTrue(autospaceWanted(false, ")"))
        listOf(")", "’", " x").forEach { assertFalse(it, autospaceWanted(true, it)) }
        listOf(" ", "  x", "x", "").forEach { assertTrue(it, autospaceWanted(true, it)) }
        // Three trailing spaces delete two at once, two delete one, and empty text still counts
        // one.
        assertEquals(2, backspaceSpan("a   "))
        assertEquals(1, backspaceSpan("a  "))
        assertEquals(1, backspaceSpan(""))
    }

    @Test
    fun spaceTapVerdicts() {
        assertEquals(SpaceTap.WRITE, tidySpaceTap("word", true, false, null))
        assertEquals(SpaceTap.SENTENCE_END, tidySpaceTap("word ", true, false, null))
        assertEquals(SpaceTap.SWALLOW, tidySpaceTap("word ", false, false, null))
        assertEquals(SpaceTap.SWALLOW, tidySpaceTap("word ", true, true, null))
        assertEquals(SpaceTap.SWALLOW, tidySpaceTap("word. ", true, false, null))
        // For word plus a space the previous verdict matters: a prior SWALLOW turns the swallow
        // with both flags on into SENTENCE_END, and a prior SENTENCE_END gives WRITE.
        assertEquals(SpaceTap.SENTENCE_END, tidySpaceTap("word ", true, true, SpaceTap.SWALLOW))
        assertEquals(SpaceTap.WRITE, tidySpaceTap("word ", false, true, SpaceTap.SWALLOW))
        assertEquals(SpaceTap.WRITE, tidySpaceTap("word ", true, true, SpaceTap.SENTENCE_END))
        assertFalse(doubleSpaceEndsSentence("a  "))
    }
}
