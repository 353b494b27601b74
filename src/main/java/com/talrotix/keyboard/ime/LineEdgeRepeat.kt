package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.EditorAction

/**
 * Tracks repeated presses of an edge key. The caret move a press causes comes back through the
 * selection callback shortly after it was sent, so a move within [echoMs] of the press is taken
 * as that echo rather than as the user's own.
 */
internal class LineEdgeRepeat(private val echoMs: Long = 150L) {
    private var last: EditorAction? = null
    /**
     * Never subtracted while unset: last stays null until press sets sentAt.
     */
    private var sentAt = Long.MIN_VALUE

    /** Whether [edge] is a repeat to send now rather than the opening press of a run. */
    fun press(edge: EditorAction?, now: Long): Boolean {
        // A null edge never repeats and clears last, so any non-edge press ends the run.
        val repeat = edge != null && edge == last
        last = edge
        sentAt = now
        return repeat
    }

    /** A caret move the repeat did not cause: the run the user walked away from. */
    fun onUserMove(now: Long) {
        // Press at 1000: a move at 1100 is the echo and keeps the run, a move at 1200 ends it.
        if (last != null && now - sentAt > echoMs) last = null
    }

    fun clear() { last = null }

    companion object {
        /**
         * Only HOME and END count as edges; other or unknown outputs give null.
         */
        fun edgeOf(output: String): EditorAction? = EditorAction.of(output)
            ?.takeIf { it == EditorAction.HOME || it == EditorAction.END }

        /** The arrow that steps past [edge], in the direction [wordStepDirection] gives for it. */
        fun stepPast(edge: EditorAction, before: CharSequence, after: CharSequence): EditorAction =
            if (wordStepDirection(if (edge == EditorAction.HOME) -1 else 1, before, after) < 0) {
                EditorAction.ARROW_LEFT
            } else {
                EditorAction.ARROW_RIGHT
            }
    }
}
