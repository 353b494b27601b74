/*
 * Covers two small settings rules: how expansion row labels are made distinct and shortened, and
 * what ChordDefaults.plan seeds.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.keys.ChordTrigger
import com.talrotix.keyboard.keys.EditorAction
import org.junit.Assert.assertEquals
import org.junit.Test

class PrefsRulesTest {
    @Test
    fun expansionLabelsKeepSizeAndOrderAndAreCapped() {
        // Repeated labels keep their positions and get a count suffix, starting at (2) for the
        // second occurrence.
        assertEquals(listOf("a", "b", "a (2)", "a (3)"), ExpansionRows.distinctLabels(listOf("a", "b", "a", "a")))
        // Text longer than the limit of 4 is cut to three characters plus an ellipsis. An editor
        // action's output is shown by the label the lambda returns instead.
        assertEquals("abc\u2026", ExpansionRows.shown("abcdef", 4) { "x" })
        assertEquals("Undo", ExpansionRows.shown(EditorAction.UNDO.output, 4) { "Undo" })
    }

    @Test
    fun chordDefaultsSeedOnlyWhatIsNotTurnedOff() {
        val cycle = ChordKey(ChordTrigger.MODE, 'l').encode() to EditorAction.NEXT_LANGUAGE.output
        // With null, "none", false and no existing entries, the plan holds only the MODE-plus-l
        // chord bound to next language.
        assertEquals(listOf(cycle), ChordDefaults.plan(null, "none", false, emptyMap()))
    }
}
