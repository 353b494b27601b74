package com.talrotix.keyboard.ui

import kotlin.math.abs

/** Pure paging geometry for the bar's in-place page flip — no Android types, so it's
 *  unit-testable. */
object BarPaging {
    /** The page a horizontal flick should land on, or -1 to leave the page alone. Swipe left →
     *  next page; swipe right → previous, wrapping; a swipe that's not dominantly horizontal → -1. */
    fun pageFor(page: Int, pageCount: Int, dx: Float, dy: Float, travelPx: Float): Int {
        if (pageCount <= 1) return -1                          // nothing to page through
        // Short drags under travelPx are ignored even when they are purely horizontal.
        if (abs(dx) < travelPx) return -1                      // not a deliberate flick
        if (abs(dx) <= abs(dy)) return -1                      // vertical-dominant → not a page flick
        val dir = if (dx < 0) 1 else -1
        // floorMod wraps both ways: with 3 pages, swiping right on page 0 gives page 2.
        return Math.floorMod(page + dir, pageCount)
    }
}
