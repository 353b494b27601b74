/*
 * Unit tests for text helpers that look at the text before the cursor, a middle part and the text
 * after. They cover which way a word step goes in mixed-direction text, the run of word characters
 * before a point, the line around the cursor, how a line cut takes one or two adjoining breaks,
 * the word split by the cursor and whether a sentence is starting.
 */
package com.talrotix.keyboard.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TextRulesTest {
    @Test
    fun wordStepFollowsTheNearestStrongDirection() {
        // Digits and spaces are skipped and the nearest strong character decides. Latin gives 1
        // and Hebrew gives -1, and an "x" right after the caret beats Hebrew further back. With
        // Latin and Hebrew both adjacent ("a", "ש") the result is 1.
        assertEquals(1, wordStepDirection(1, "abc ", ""))
        assertEquals(-1, wordStepDirection(1, "abc שלום", ""))
        assertEquals(-1, wordStepDirection(1, "שלום 12 ", ""))
        assertEquals(1, wordStepDirection(1, "שלום 12 ", "x"))
        assertEquals(1, wordStepDirection(1, "a", "ש"))
    }

    @Test
    fun trailingLetterRunStopsAtNonWordChars() {
        // A hyphen ends the run but an inner apostrophe does not. The second argument is the end
        // index: 2 ends the run at "ab", an index past the end is clamped, and -1 gives "".
        assertEquals("mail", trailingLetterRun("e-mail"))
        assertEquals("don't", trailingLetterRun("so don't"))
        assertEquals("ab", trailingLetterRun("ab cd", 2))
        assertEquals("ab", trailingLetterRun("ab", 5))
        assertEquals("", trailingLetterRun("ab", -1))
    }

    @Test
    fun lineAroundCursorRefusesCutOffOrMultiLine() {
        // The line "cd" + "ef" is joined from the parts between the breaks. With a limit of 5,
        // "abcde" shows no break before the cursor, so the line may be cut off and null is
        // returned. A break in the middle part also gives null.
        assertEquals("cdef", lineAroundCursor("ab\ncd", "", "ef\ngh", 100))
        assertNull(lineAroundCursor("abcde", "", "x\n", 5))
        assertNull(lineAroundCursor("a\nb", "c\nd", "e\n", 100))
    }

    @Test
    fun lineCutTakesOneAdjoiningBreak() {
        // LineCut holds the count taken before, the count taken after, and the text. By default
        // the preceding break is taken (3 back, 2 ahead); with true the following one is (2, 3).
        // With no break before, the following break is used. "\r\n" counts as one 2-character
        // break, and empty text gives null.
        assertEquals(LineCut(3, 2, "\ncdef"), lineCut("ab\ncd", "", "ef\ngh", 100, false))
        assertEquals(LineCut(2, 3, "cdef\n"), lineCut("ab\ncd", "", "ef\ngh", 100, true))
        assertEquals(LineCut(2, 3, "cdef\n"), lineCut("cd", "", "ef\ngh", 100, false))
        assertEquals(LineCut(4, 2, "\r\ncdef"), lineCut("ab\r\ncd", "", "ef\r\ngh", 100, false))
        assertNull(lineCut("", "", "", 100, false))
    }

    @Test
    fun widenedAcrossBreakTakesASecondBreakOnTheSameSide() {
        // Adds a second break on the side already taken, growing 3 to 4. With only one break there
        // it returns null.
        val back = lineCut("ab\n\ncd", "", "ef", 100, false)!!
        assertEquals(LineCut(4, 2, "\n\ncdef"), widenedAcrossBreak("ab\n\ncd", "", "ef", back))
        val ahead = lineCut("cd", "", "ef\n\ngh", 100, false)!!
        assertEquals(LineCut(2, 4, "cdef\n\n"), widenedAcrossBreak("cd", "", "ef\n\ngh", ahead))
        assertNull(widenedAcrossBreak("ab\ncd", "", "ef", LineCut(3, 2, "\ncdef")))
    }

    @Test
    fun wordAroundCursorNeedsBothHalvesWithinMaxLen() {
        // The two halves together must fit the limit: "wo" + "rd" is 4, which passes 4 but not 3.
        // With nothing before the cursor there is no word and null is returned.
        assertEquals(WordAround("wo", "rd"), wordAroundCursor("say wo", "rd!", 4))
        assertNull(wordAroundCursor("say wo", "rd!", 3))
        assertNull(wordAroundCursor("say ", "rd", 9))
        assertTrue(cursorInsideWord("ab", "c"))
        assertFalse(cursorInsideWord("ab ", "c"))
    }

    @Test
    fun sentenceStarts() {
        // Sentence starts include empty text, end punctuation followed by space or a closing
        // parenthesis, an inverted question mark, an ellipsis, a newline and a bare "?". A plain
        // word, "e.g." and "J." without a following space do not count.
        listOf("", "Hi.  ", "done.) ", "¿", "wait... ", "line\n", "what?", "I met J. ").forEach {
            assertTrue(it, startsNewSentence(it))
        }
        listOf("word ", "the e.g. ", "I met J.").forEach { assertFalse(it, startsNewSentence(it)) }
    }
}
