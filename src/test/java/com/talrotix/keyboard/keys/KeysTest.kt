/*
 * Tests key helpers. KeyCombo turns "combo:" strings into a key code and meta state and encodes
 * them back. EditorAction lookup by output is covered, as is SelectMode adding shift. ShiftState
 * shows one-shot, locked and automatic shift. WordCase cycles and applies case, and
 * EdgeSwipeBindings are serialized and parsed.
 */
package com.talrotix.keyboard.keys

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KeysTest {
    @Test fun combos() {
        // Each modifier sets both its general and left-side meta flag, and encode returns the
        // input string unchanged.
        val combo = KeyCombo.parse("combo:ctrl+shift+left")!!
        assertEquals(KeyEvent.KEYCODE_DPAD_LEFT, combo.keyCode())
        assertEquals(KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON or KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON,
            combo.metaState())
        assertEquals("combo:ctrl+shift+left", combo.encode())
        assertNull(KeyCombo.parse("a"))
        // UNDO maps to a combo with only its first flag set and key "z", whose code is KEYCODE_Z.
        assertEquals(KeyCombo(true, false, false, "z"), SpecialKeys.comboFor(EditorAction.UNDO))
        assertEquals(KeyEvent.KEYCODE_Z, SpecialKeys.comboFor(EditorAction.UNDO)!!.keyCode())
    }

    @Test fun badCombosAndActionTexts() {
        // Rejected: no key, a trailing "+", an unknown or repeated modifier, an unknown key name,
        // and an action's output text.
        for (bad in listOf("combo:", "combo:ctrl+", "combo:hyper+a", "combo:ctrl+ctrl+a", "combo:ctrl+xyz", EditorAction.COPY.output))
            assertNull(bad, KeyCombo.parse(bad))
        // ctrlOf refuses "é" and lowercases "A" into "combo:ctrl+a".
        assertNull(KeyCombo.ctrlOf("é"))
        assertEquals("combo:ctrl+a", KeyCombo.ctrlOf("A")!!.encode())
        for (a in EditorAction.entries) assertEquals(a, EditorAction.of(a.output))
        assertNull(EditorAction.of("combo:ctrl+left"))
        // Only an "action:" text that names no action is unknown; text without the prefix is not.
        assertTrue(EditorAction.isUnknownAction("action:fly"))
        assertFalse(EditorAction.isUnknownAction("fly"))
        assertEquals("combo:shift+up", SelectMode.withShift(EditorAction.ARROW_UP.output))
    }

    @Test fun shiftStates() {
        // SHIFT uppercases one letter and clears after a commit, while CAPS_LOCK survives a
        // commit. autoShift(false) clears a shift that autoShift(true) set but keeps one set
        // directly.
        val shift = ShiftState()
        shift.state = ShiftState.State.SHIFT
        assertEquals('A', shift.apply('a'))
        shift.onLetterCommitted()
        assertEquals('b', shift.apply('b'))
        shift.state = ShiftState.State.CAPS_LOCK
        shift.onLetterCommitted()
        assertTrue(shift.isShifted)
        shift.state = ShiftState.State.NONE
        shift.autoShift(true)
        assertEquals(ShiftState.State.SHIFT, shift.state)
        shift.autoShift(false)
        assertEquals(ShiftState.State.NONE, shift.state)
        shift.state = ShiftState.State.SHIFT
        shift.autoShift(false)
        assertEquals(ShiftState.State.SHIFT, shift.state)
    }

    @Test fun wordCaseCycles() {
        // A tap picks the next case from the word's current case: lower to TITLE, TITLE to UPPER,
        // UPPER to LOWER.
        assertEquals(WordCase.TITLE, WordCase.nextOnTap("hello"))
        assertEquals("Hello", WordCase.TITLE.applyTo("hello"))
        assertEquals(WordCase.UPPER, WordCase.nextOnTap("Hello"))
        assertEquals("HELLO", WordCase.UPPER.applyTo("Hello"))
        assertEquals(WordCase.LOWER, WordCase.nextOnTap("HELLO"))
        assertEquals("Two Words", WordCase.TITLE.applyToText("two words"))
        // The halves before and after the cursor are cased as one word: "hEL" and "LO" become
        // "Hel" and "lo".
        assertEquals("Hel" to "lo", WordCase.TITLE.applyAround("hEL", "LO"))
    }

    @Test fun edgeSwipesRoundTripAndSkipBadRows() {
        val stored = EdgeSwipeBindings.DEFAULT.serialize()
        assertEquals(EdgeSwipeBindings.DEFAULT.bindings, EdgeSwipeBindings.parse(stored).bindings)
        // A value holding "," and "|" survives the round trip. The appended rows with an unknown
        // direction or the key "%zz" are dropped.
        val one = EdgeSwipeBinding("a", EdgeSwipeBinding.Direction.LEFT, "x,|y")
        assertEquals(listOf(one), EdgeSwipeBindings.parse(EdgeSwipeBindings(listOf(one)).serialize() + "|a,SIDEWAYS,b|%zz,UP,c").bindings)
        // Adding the edit page to the defaults leaves exactly one RIGHT binding on the "mode" key.
        assertEquals(1, EdgeSwipeBindings.withEditPage(EdgeSwipeBindings.DEFAULT.bindings).count { it.key == "mode" && it.direction == EdgeSwipeBinding.Direction.RIGHT })
    }
}
