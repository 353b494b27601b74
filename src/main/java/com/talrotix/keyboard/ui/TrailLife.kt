package com.talrotix.keyboard.ui

/**
 * How visible one recorded swipe sample is right now. Pure, so it is testable apart
 * from Canvas and the clock.
 *
 * Kept points hold full strength; the others fade out over [LIFE_MS] from their
 * time stamp.
 */
object TrailLife {
    const val LIFE_MS = 250L

    /** @return 1.0 full visibility … 0.0 gone. */
    fun strength(kept: Boolean, t: Long, now: Long): Float = when {
        kept -> 1f
        else -> 1f - (now - t).coerceAtLeast(0L).toFloat() / LIFE_MS
    }

    /**
     * Strictly past LIFE_MS, so a point exactly 250 ms old has strength 0 yet is not expired.
     */
    fun expired(kept: Boolean, t: Long, now: Long): Boolean = !kept && now - t > LIFE_MS
}
