package com.talrotix.keyboard.ui

/** Pure policy for the bar's shortcut affordances. */
object BarShortcuts {
    /** Whether the shortcut button is visible: it must be enabled, with actions available and
     *  words shown. */
    fun buttonShown(enabled: Boolean, hasActions: Boolean, hasWords: Boolean): Boolean =
        enabled && hasActions && hasWords

    /** Whether the shortcut row is visible: it needs actions, and is either forced or shown only
     *  while there are no words, no correction and no pending word. */
    fun rowShown(hasActions: Boolean, hasWords: Boolean, correctionMode: Boolean, wordPending: Boolean, forced: Boolean): Boolean =
        hasActions && (forced || (!hasWords && !correctionMode && !wordPending))
}
