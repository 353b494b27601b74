package com.talrotix.keyboard.ui

/**
 * The swipe-trail's hold buffer: per pointer, the points of a finger's start are
 * held until they are drained to a sink or dropped.
 *
 * No Android types, so the rule is a pure function of its event sequence.
 */
class TrailLeadIn(
    pointers: Int,
    private val capacity: Int,
    private val minStepPx: Float,
) {
    // Parallel buffers, one set per pointer slot.
    private val xs = Array(pointers) { FloatArray(capacity) }
    private val ys = Array(pointers) { FloatArray(capacity) }
    private val ts = Array(pointers) { LongArray(capacity) }
    /**
     * Valid point count per slot. 0 means nothing is held, so hold() ignores moves until begin()
     * restarts the slot.
     */
    private val counts = IntArray(pointers)

    /** The finger lands: its buffer restarts with this single point. */
    fun begin(pid: Int, x: Float, y: Float, t: Long) {
        // Pointer ids outside the slots are ignored rather than throwing.
        if (pid !in counts.indices) return
        counts[pid] = 0
        put(pid, 0, x, y, t)
        counts[pid] = 1
    }

    /** A held move: it replaces the newest point when it is near it or the buffer
     *  is full, and otherwise appends. */
    fun hold(pid: Int, x: Float, y: Float, t: Long) {
        if (pid !in counts.indices) return
        val n = counts[pid]
        if (n == 0) return
        val dx = x - xs[pid][n - 1]
        val dy = y - ys[pid][n - 1]
        // Squared lengths avoid a square root; near means closer than minStepPx.
        val near = dx * dx + dy * dy < minStepPx * minStepPx
        when {
            // The n > 1 guard keeps the landing point fixed. When full, only the newest point
            // slides, so the landing point and the latest position survive.
            n > 1 && (near || n == capacity) -> put(pid, n - 1, x, y, t)
            !near && n < capacity -> {
                put(pid, n, x, y, t)
                counts[pid] = n + 1
            }
        }
        // A near move while only the landing point is held leaves that point untouched.
    }

    /** Hands every held point to [sink] in order, then empties the buffer. */
    fun drain(pid: Int, sink: (x: Float, y: Float, t: Long) -> Unit) {
        // heldCount is 0 for an unknown pid, so nothing reaches the sink.
        for (i in 0 until heldCount(pid)) sink(heldX(pid, i), heldY(pid, i), heldT(pid, i))
        drop(pid)
    }

    fun drop(pid: Int) {
        if (pid in counts.indices) counts[pid] = 0
    }

    fun heldCount(pid: Int): Int = if (pid in counts.indices) counts[pid] else 0
    /**
     * These index without checks, so pid must be a slot and i below heldCount(pid).
     */
    fun heldX(pid: Int, i: Int): Float = xs[pid][i]
    fun heldY(pid: Int, i: Int): Float = ys[pid][i]
    fun heldT(pid: Int, i: Int): Long = ts[pid][i]

    private fun put(pid: Int, i: Int, x: Float, y: Float, t: Long) {
        xs[pid][i] = x
        ys[pid][i] = y
        ts[pid][i] = t
    }
}
