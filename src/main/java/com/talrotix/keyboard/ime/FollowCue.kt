/*
 * Remembers the language last painted on the space bar. onFront compares each decode front with
 * that label, or with the active language before any front has claimed it, and returns a label
 * only when a repaint is needed. retain and reset clear the memory so that the next front always
 * repaints. No views are touched here.
 */
package com.talrotix.keyboard.ime

/**
 * The space-bar language follows the working candidate's language: tracks the last displayed language and
 * yields the label to repaint when the front flips, and holds it on a gap (null front). A pure decision,
 * so the rule is unit-testable without input-service machinery.
 */
class FollowCue {
    var shown: String? = null
        private set

    /** The label this cue currently holds, or [active] before any front has claimed it. */
    fun label(active: String): String = shown ?: active

    /**
     * Folds the decode's front language in: returns the new space-bar label when it differs from the
     * one shown, else null. A null [front] repaints nothing and leaves the shown label untouched.
     */
    fun onFront(front: String?, active: String): String? = if (front == null || front == label(active)) {
        // With shown null and active "en": front "en" sets shown to "en" and returns null, while
        // front null keeps shown as it was.
        shown = front ?: shown
        null
    } else {
        // With front "fr" against "en", shown becomes "fr" and "fr" is returned for repainting.
        shown = front
        front
    }

    /**
     * Drops the remembered front if [languages] no longer contains it: the next front must repaint
     * whatever it is, not dedupe against one the selector can no longer show. A null or still-present
     * shown language is left untouched.
     */
    fun retain(languages: Collection<String>) {
        val s = shown
        // For example, shown "de" with languages ["en", "fr"] becomes null.
        if (s != null && s !in languages) shown = null
    }

    /** Forgets any shown front. */
    fun reset() {
        shown = null
    }
}
