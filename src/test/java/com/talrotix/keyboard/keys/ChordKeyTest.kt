/*
 * Tests ChordKey's stored form: a SPACE chord encodes as "space:" plus its character and a MODE
 * chord as the bare character. Decoding round-trips and lowercases the character. It returns null
 * for more than one character, an unknown prefix or empty text.
 */
package com.talrotix.keyboard.keys

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class ChordKeyTest {
    @Test
    fun storedFormRoundTripsAndRejectsMalformed() {
        val space = ChordKey(ChordTrigger.SPACE, 'x')
        assertEquals("space:x", space.encode())
        assertEquals(space, ChordKey.decode(space.encode()))
        assertEquals("q", ChordKey(ChordTrigger.MODE, 'q').encode())
        assertEquals(ChordKey(ChordTrigger.MODE, 'q'), ChordKey.decode("Q"))
        assertEquals(ChordKey(ChordTrigger.SPACE, 'q'), ChordKey.decode("space:Q"))
        assertNull(ChordKey.decode("space:xy"))
        assertNull(ChordKey.decode("shift:x"))
        assertNull(ChordKey.decode(""))
    }
}
