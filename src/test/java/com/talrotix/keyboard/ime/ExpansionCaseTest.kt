/*
 * Checks carryCase, which fits the case of the typed trigger onto the expansion body when CARRY is
 * set. With EXACT, the body is left as stored.
 */
package com.talrotix.keyboard.ime

import org.junit.Assert.assertEquals
import org.junit.Test

class ExpansionCaseTest {
    @Test
    fun carriesTheTypedCaseOntoTheBody() {
        val body = "be right back"
        assertEquals(body, carryCase("brb", "brb", body, TriggerCase.CARRY))
        assertEquals("Be right back", carryCase("Brb", "brb", body, TriggerCase.CARRY))
        assertEquals("BE RIGHT BACK", carryCase("BRB", "brb", body, TriggerCase.CARRY))
        assertEquals("Bye", carryCase("B", "b", "bye", TriggerCase.CARRY))
        assertEquals(body, carryCase("BRB", "brb", body, TriggerCase.EXACT))
        // Typed text without letters leaves the body alone. A capitalized trigger uppercases the
        // body's first letter, even after digits, so "1st" becomes "1St".
        assertEquals("x", carryCase("1!", "1", "x", TriggerCase.CARRY))
        assertEquals("1St", carryCase("Ty", "ty", "1st", TriggerCase.CARRY))
        assertEquals("123", carryCase("Ty", "ty", "123", TriggerCase.CARRY))
    }
}
