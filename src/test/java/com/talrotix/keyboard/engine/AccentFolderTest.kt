/*
 * Checks that fold strips Latin marks, turning café into cafe and ø into o, maps ё and ґ to е and
 * г, yet leaves й, ї and the Arabic hamza letter as they are. accentedLetterCodes gives the code
 * of the accented e in café and null for cafe.
 */
package com.talrotix.keyboard.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AccentFolderTest {
    @Test fun foldsAccentsButKeepsLettersOfTheirOwn() {
        assertEquals("cafe", AccentFolder.fold("café"))
        assertEquals("o", AccentFolder.fold("ø"))
        assertEquals("Sao", AccentFolder.fold("São"))
        assertEquals("мой", AccentFolder.fold("мой"))
        assertEquals("їжак", AccentFolder.fold("їжак"))
        assertEquals("елка", AccentFolder.fold("ёлка"))
        assertEquals("гава", AccentFolder.fold("ґава"))
        assertEquals("مسؤول", AccentFolder.fold("مسؤول"))
    }

    @Test fun accentedLetterCodes() {
        assertEquals(listOf(Alphabet.codeOf('e')), AccentFolder.accentedLetterCodes("café", Alphabet.LATIN))
        assertNull(AccentFolder.accentedLetterCodes("cafe", Alphabet.LATIN))
    }
}
