/*
 * Round-trips keyboard heights between pixels and a percent of a screen height, and checks that
 * percents, the dp floor and the ceiling are clamped against each other.
 */
package com.talrotix.keyboard.settings

import org.junit.Assert.assertEquals
import org.junit.Test

class KeyboardHeightsTest {
    @Test
    fun pixelsToPercentAndBackWithinTheClamp() {
        val h = 2400
        // The floor, 700 px and the ceiling on a 2400 px screen each come back within 12 px after
        // a percent round trip. That tolerance is half of one whole percent of 2400, which is 24
        // px. boardPx and letterPx undo each other exactly.
        for (px in listOf(KeyboardHeights.minPx(h, 2.75f), 700, KeyboardHeights.maxPx(h))) {
            assertEquals(px.toDouble(), KeyboardHeights.targetPx(h, 2.75f, KeyboardHeights.pctFor(px, h)).toDouble(), 12.0)
            assertEquals(px, KeyboardHeights.letterPx(KeyboardHeights.boardPx(px, true), true))
        }
        // Every whole percent from 14 to 50 survives the trip to pixels and back unchanged.
        for (pct in 14..50) assertEquals(pct, KeyboardHeights.pctFor(KeyboardHeights.targetPx(h, 2.75f, pct), h))
    }

    @Test
    fun percentsOutsideTheRangeAreClampedAndTheFloorNeverPassesTheCeiling() {
        // 90% clamps down to the ceiling, and 1% clamps up to 330 px.
        assertEquals(KeyboardHeights.maxPx(2400), KeyboardHeights.targetPx(2400, 2.75f, 90))
        assertEquals(330, KeyboardHeights.targetPx(2400, 2.75f, 1))
        // A short landscape screen: the dp floor gives way to the share of the screen.
        assertEquals(KeyboardHeights.maxPx(500), KeyboardHeights.minPx(500, 3f))
    }
}
