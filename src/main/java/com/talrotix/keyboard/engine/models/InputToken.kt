package com.talrotix.keyboard.engine.models

/**
 * One touch of a word in hand: a tap or a swipe, from either thumb. Times are
 * `SystemClock.uptimeMillis()` based; coordinates are in [com.talrotix.keyboard.engine.KeyboardGeometry]
 * units (key widths).
 */
sealed class InputToken {
    abstract val stream: StreamId
    abstract val tStart: Long
    abstract val tEnd: Long
}

/** A tap on the key of letter [code] at ([x], [y]); [rides] marks a tap that carries an apostrophe. */
data class TapToken(
    override val stream: StreamId,
    val code: Int,
    val x: Float,
    val y: Float,
    val rides: Boolean,
    override val tStart: Long,
    override val tEnd: Long,
) : InputToken()

/** A swipe: its sampled path ([xs], [ys] in time order) and the keys it passed over. */
class SwipeToken(
    override val stream: StreamId,
    val xs: FloatArray,
    val ys: FloatArray,
    val keyContacts: List<Contact>,
    override val tStart: Long,
    override val tEnd: Long,
) : InputToken() {
    /** The path entered the key of [code] at [tEnter]. */
    data class Contact(val code: Int, val tEnter: Long)
}
