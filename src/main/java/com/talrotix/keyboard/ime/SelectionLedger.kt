package com.talrotix.keyboard.ime

/**
 * Where our own edits leave the selection, so the selection callbacks they cause are told
 * apart from the user's moves. Each edit queues the selection it expects; a callback that
 * matches a queued one (or comes while any position is accepted) is our echo.
 */
class SelectionLedger {
    private val pending = ArrayDeque<Pair<Int, Int>>()
    private var anyUntil = -1L
    var start = 0
        private set
    var end = 0
        private set

    /** A new field (or a user move) puts the selection at [s]..[e] with nothing pending. */
    fun reset(s: Int, e: Int) {
        pending.clear()
        anyUntil = -1L
        start = s
        end = e
    }

    /** Our own edit at the caret removed [deleted] chars before it and wrote [inserted]. */
    fun expectAfter(deleted: Int, inserted: Int) {
        val at = (start - deleted).coerceAtLeast(0) + inserted
        expectAt(at, at)
    }

    fun expectAt(s: Int, e: Int) {
        start = s
        end = e
        pending.addLast(s to e)
        while (pending.size > MAX_PENDING) pending.removeFirst()
    }

    /** The next selection may land anywhere (a key combo, a menu action). */
    fun expectAny(now: Long) {
        anyUntil = now + ANY_WINDOW_MS
    }

    /** A selection callback: true when it is the echo of our own edit. */
    fun onUpdate(s: Int, e: Int, now: Long): Boolean {
        val i = pending.indexOf(s to e)
        if (i >= 0) {
            repeat(i + 1) { pending.removeFirst() }
            if (pending.isEmpty()) { start = s; end = e }
            return true
        }
        if (now <= anyUntil) {
            anyUntil = -1L
            reset(s, e)
            return true
        }
        reset(s, e)
        return false
    }

    private companion object {
        const val MAX_PENDING = 32
        const val ANY_WINDOW_MS = 1000L
    }
}
