/*
 * Holds at most one armed pointer and key. arm overwrites any earlier arm, and both onMove and
 * takeAtLift clear it, so one arm can end in at most one disarm or one selection.
 */
package com.talrotix.keyboard.ui

/** Tracks one armed pointer and key for lift-to-select; moving past the slop disarms it. */
internal class LiftMenu {
    /**
     * A value of -1 means no pointer is armed.
     */
    var armedPid = -1
        private set
    private var armedKey = -1
    private var downX = 0f
    private var downY = 0f

    fun arm(pid: Int, keyIdx: Int, x: Float, y: Float) { armedPid = pid; armedKey = keyIdx; downX = x; downY = y }

    /** Disarms and returns true once the armed pointer moves farther than [slopPx] from where it was armed. */
    fun onMove(pid: Int, x: Float, y: Float, slopPx: Float): Boolean {
        if (pid != armedPid) return false
        val dx = x - downX; val dy = y - downY
        // Squared distances avoid a square root; a point exactly at the slop stays armed.
        if (dx * dx + dy * dy <= slopPx * slopPx) return false
        clear()
        return true
    }

    /** The armed key for this pointer (disarming it), or -1 if [pid] isn't the armed pointer. */
    fun takeAtLift(pid: Int): Int {
        // A lift from any other pointer leaves the current arm in place.
        if (pid != armedPid) return -1
        val k = armedKey
        clear()
        return k
    }

    fun clear() { armedPid = -1; armedKey = -1 }
}
