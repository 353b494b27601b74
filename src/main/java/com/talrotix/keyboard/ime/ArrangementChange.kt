package com.talrotix.keyboard.ime

/**
 * A proposed arrangement change.
 *
 * [arrangement] is the proposed arrangement, or null when there is none.
 * [autoApplied] tells whether the proposal was applied without waiting for a tap.
 */
data class ArrangementChange(val arrangement: String?, val autoApplied: Boolean)
