/*
 * Exercises NowPattern, a small date-time pattern language. format renders fields at their widths,
 * and parse splits a pattern into Field and Text parts. problem reports the first issue found, and
 * usable decides whether a pattern can be used at all. Every format call uses one fixed moment
 * whose hour, minute, second, day and month are single digits, so padded and unpadded widths
 * differ visibly.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.settings.NowPattern.NowField
import com.talrotix.keyboard.settings.NowPattern.Part
import com.talrotix.keyboard.settings.NowPattern.Problem
import java.time.LocalDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NowPatternTest {
    private val at = LocalDateTime.of(2026, 6, 5, 9, 5, 7)

    @Test
    fun fieldsRenderWithTheirWidths() {
        // Doubled letters pad to two digits, so hour 9 prints as 09 with HH. h, D and M print 9, 5
        // and 6 without padding.
        assertEquals("2026-06-05 09:05:07", NowPattern.format("YYYY-MM-DD HH:mm:ss", at))
        assertEquals("5/6/26 9 AM", NowPattern.format("D/M/YY h A", at))
        // In 12-hour form, hour 0 shows as 12 AM and hour 13 as 01 PM. A lower-case a still prints
        // the mark in capitals.
        assertEquals("12:05 AM", NowPattern.format("hh:mm a", at.withHour(0)))
        assertEquals("01:05 PM", NowPattern.format("hh:mm a", at.withHour(13)))
        // yy keeps the last two digits of the year, including a leading zero.
        assertEquals("05", NowPattern.format("yy", at.withYear(2005)))
    }

    @Test
    fun quotesAndRefusedRunsAreText() {
        // Quoted text is copied literally, and a doubled quote inside quotes yields one
        // apostrophe.
        assertEquals("YYYY 6", NowPattern.format("'YYYY' M", at))
        assertEquals("it's 9", NowPattern.format("'it''s' H", at))
        // A letter run that is not a known field, such as YYYYMMMDD, is output unchanged rather
        // than split into fields. Only the HH after the space is formatted.
        assertEquals("YYYYMMMDD 09", NowPattern.format("YYYYMMMDD HH", at))
        // Mixed-case Yy and a lone m are not fields either, so the whole string parses to a single
        // Text part.
        assertEquals(listOf(Part.Text("Yy m")), NowPattern.parse("Yy m"))
        assertEquals(
            listOf(Part.Field(NowField.HOUR2), Part.Text(":"), Part.Field(NowField.MINUTE2)),
            NowPattern.parse("HH:mm"),
        )
    }

    @Test
    fun problemsInOrderAndWhichBlock() {
        // Blank input gives EMPTY, and quoted-only text gives NO_FIELD. A refused letter run gives
        // LETTERS_AS_TEXT, h without a meridiem mark gives TWELVE_HOUR_NO_MARK, and an unclosed
        // quote gives OPEN_QUOTE.
        assertEquals(Problem.EMPTY, NowPattern.problem("  "))
        assertEquals(Problem.NO_FIELD, NowPattern.problem("'HH' --"))
        assertEquals(Problem.LETTERS_AS_TEXT, NowPattern.problem("MMMM h"))
        assertEquals(Problem.TWELVE_HOUR_NO_MARK, NowPattern.problem("h:mm"))
        assertEquals(Problem.OPEN_QUOTE, NowPattern.problem("HH 'x"))
        assertNull(NowPattern.problem("h:mm a"))
        // usable is looser than problem: h:mm has a problem yet is usable, while a pattern with no
        // field is not usable.
        assertTrue(NowPattern.usable("h:mm"))
        assertFalse(NowPattern.usable("--"))
    }
}
