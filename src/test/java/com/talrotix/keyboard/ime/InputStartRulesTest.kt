/*
 * Unit tests for the pure rules applied when a field starts or the language changes. They cover
 * picking the language and deciding whether a stored language must be rewritten. They also cover
 * folding system subtype language codes into the keyboard's own codes and switching the letter
 * arrangement for French. The last group decides whether the letters page, the numpad or an ended
 * caps lock apply on start. Each test calls the functions directly with literal arguments, so no
 * Android runtime is involved.
 */
package com.talrotix.keyboard.ime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class InputStartRulesTest {
    @Test
    fun languageOnInputStartPrefersAUserChoiceThenFollowsTheSystem() {
        // When the first argument differs from the second it wins ("de"). When the two match, a
        // non-null third argument takes over ("es"), else the shared value stays. All null gives
        // "en". With followSystem = false the matching pair keeps "en", but a lone non-null third
        // argument is still used ("fr").
        assertEquals("de", languageOnInputStart("de", "en", "fr"))
        assertEquals("es", languageOnInputStart("en", "en", "es"))
        assertEquals("en", languageOnInputStart("en", "en", null))
        assertEquals("en", languageOnInputStart(null, null, null))
        assertEquals("en", languageOnInputStart("en", "en", "es", followSystem = false))
        assertEquals("fr", languageOnInputStart(null, null, "fr", followSystem = false))
        // A write is needed only when the middle value differs: "de","de","de" needs none, while
        // "de","en","de" does.
        assertFalse(languageSyncNeedsWrite("de", "de", "de"))
        assertTrue(languageSyncNeedsWrite("de", "en", "de"))
    }

    @Test
    fun subtypeLanguagesFold() {
        assertEquals("he", talrotixLanguageOf("iw"))
        assertEquals("no", talrotixLanguageOf("nn"))
        assertEquals("fr", talrotixLanguageOf("fr"))
        // Returns the indices of entries whose folded language is in the wanted list. "iw" at 1
        // folds to "he" and "nb_NO" at 2 to "no", while "en_US" and "fr" are not wanted.
        assertEquals(listOf(1, 2), subtypesFor(listOf("en_US", "iw", "nb_NO", "fr"), listOf("he", "no")))
    }

    @Test
    fun frenchSwapsOnlyQwertyAndUndoesOnlyAnAutomaticAzerty() {
        // Only qwerty switches to azerty for French and is marked automatic. An automatic azerty
        // left for German goes back to qwerty. A user's own azerty (flag false), or a qwertz on
        // French, gets no change and the flag ends false.
        assertEquals(ArrangementChange("azerty", true), arrangementOnLanguageChange("qwerty", false, "fr"))
        assertEquals(ArrangementChange(null, true), arrangementOnLanguageChange("azerty", true, "fr"))
        assertEquals(ArrangementChange(null, false), arrangementOnLanguageChange("qwertz", true, "fr"))
        assertEquals(ArrangementChange("qwerty", false), arrangementOnLanguageChange("azerty", true, "de"))
        assertEquals(ArrangementChange(null, false), arrangementOnLanguageChange("azerty", false, "de"))
    }

    @Test
    fun freshStartsOnly() {
        // Space returns to letters only when the first flag is set and the page is not already
        // "letters".
        assertTrue(lettersAfterSpace(true, "symbols2"))
        assertFalse(lettersAfterSpace(true, "letters"))
        assertFalse(lettersAfterSpace(false, "symbols"))
        // In each of these three rules a true first argument blocks the change. opensOnLetters is
        // also blocked by a true third argument, and endsCapsLockOnStart by a false second one.
        assertTrue(opensOnLetters(false, true, false))
        assertFalse(opensOnLetters(true, true, false))
        assertFalse(opensOnLetters(false, true, true))
        assertTrue(opensOnNumpad(false, true, true))
        assertFalse(opensOnNumpad(true, true, true))
        assertTrue(endsCapsLockOnStart(false, true, true))
        assertFalse(endsCapsLockOnStart(true, true, true))
        assertFalse(endsCapsLockOnStart(false, false, true))
    }
}
