package com.talrotix.keyboard.ui

import com.talrotix.keyboard.engine.models.StreamId

/** Hue arithmetic of the rainbow swipe trail. Pure, so it is testable without Canvas. */
object TrailHue {
    /** The right stream's trail starts this much off the left's hue. */
    const val RIGHT_OFFSET = 60f

    /** Hue turn per sample. */
    const val STEP = 30f

    /** First sample's hue: the base, shifted by [RIGHT_OFFSET] for the right stream when hues cycle. */
    fun start(base: Float, stream: StreamId, cycles: Boolean): Float =
        (base + if (cycles && stream == StreamId.RIGHT) RIGHT_OFFSET else 0f) % 360f

    /** Hue one [STEP] later, wrapped by 360. Holds still when hues don't cycle. */
    fun next(hue: Float, cycles: Boolean): Float = if (cycles) (hue + STEP) % 360f else hue
}
