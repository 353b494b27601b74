package com.talrotix.keyboard.engine

/** One piece of a touch pattern: a tap's anchor, or a swipe segment resampled to 32 points. */
sealed class Matcher {
    /** A tap on letter [code] at ([x], [y]). */
    class Anchor(val code: Int, val x: Float, val y: Float) : Matcher()

    /** 32 interleaved x,y points in [resampled]; [contacted] per letter code (empty when unknown). */
    class Segment(val resampled: FloatArray, val contacted: BooleanArray) : Matcher()
}

/** How close a pattern piece came to a key: point [idx] of piece [piece], at [dist]. */
internal class Approach(val piece: Int, val idx: Int, val dist: Float, val contacted: Boolean)
