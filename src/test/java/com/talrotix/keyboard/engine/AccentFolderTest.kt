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

class KeyboardGeometryTest {
    private val g = KeyboardGeometry(Alphabet.LATIN, FloatArray(27) { if (it == 0) 0.5f else Float.NaN }, FloatArray(27) { 0.5f })

    @Test fun keysCentresAndTheApostropheKey() {
        assertEquals(true, g.hasKey(0))
        assertEquals(false, g.hasKey(1))
        assertEquals(0f, g.distToCenter(0.5f, 0.5f, 0), 0f)
        assertEquals(Float.POSITIVE_INFINITY, g.distToCenter(0f, 0f, 1), 0f)
        val a = g.withApostropheKey(floatArrayOf(9f, 2f, 1f, 1f))
        assertEquals(9.5f, a.centerX(Alphabet.APOSTROPHE), 0f)
        assertEquals(false, g.hasKey(Alphabet.APOSTROPHE))
    }
}
