package com.talrotix.keyboard.ime

/** Remembers what the last space did at a cursor position, so a repeat at the same spot gets the same answer. */
class SpaceRun {

    /** the cursor position recorded with the last space, or [NO_CURSOR] when none is pending */
    private var lastCursor: Int = NO_CURSOR

    /** what the recorded space is to answer; null when nothing is pending */
    private var lastResult: SpaceTap? = null

    /** the recorded answer when a space arrives again at the same cursor, else null */
    fun swallowed(cursor: Int): SpaceTap? =
        if (cursor == lastCursor) lastResult else null

    /** note the step the space has just taken.
     *  @param result what this space did
     *  @param before what is remembered instead when [result] is [SpaceTap.WRITE] */
    fun record(result: SpaceTap, before: SpaceTap, cursor: Int) {
        // A space that wrote remembers the earlier answer, so a repeat at this cursor gets
        // [before] rather than a second write.
        lastResult = if (result == SpaceTap.WRITE) before else result
        lastCursor = cursor
    }

    /** forgets the pending space */
    fun end() {
        lastCursor = NO_CURSOR
        lastResult = null
    }

    private companion object {
        /**
         * A query with this value never answers anything while nothing is pending, because
         * lastResult is then null.
         */
        const val NO_CURSOR = Int.MIN_VALUE
    }
}
