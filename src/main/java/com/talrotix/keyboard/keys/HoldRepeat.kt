package com.talrotix.keyboard.keys

import android.os.Handler

/**
 * Repeats what a key does while it is held down: first after the delay given to [onDown], then every
 * [INTERVAL_MS] until [onUp] or [cancel].
 */
internal class HoldRepeat(private val handler: Handler, private val onStep: () -> Unit) {

    private var repeated = false
    private val step = object : Runnable {
        override fun run() {
            repeated = true
            onStep()
            // Reposting itself keeps the loop going until removeCallbacks stops it.
            handler.postDelayed(this, INTERVAL_MS)
        }
    }

    fun onDown(armMs: Long) {
        repeated = false
        // Clearing first keeps a second onDown from running two loops at once.
        handler.removeCallbacks(step)
        handler.postDelayed(step, armMs)
    }

    /** Stops the repeat; true if one had fired. */
    fun onUp(): Boolean {
        handler.removeCallbacks(step)
        return repeated.also { repeated = false }
    }

    fun cancel() {
        handler.removeCallbacks(step)
        repeated = false
    }

    private companion object {
        const val INTERVAL_MS = 50L
    }
}
