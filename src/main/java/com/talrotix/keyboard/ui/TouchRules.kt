package com.talrotix.keyboard.ui

import com.talrotix.keyboard.engine.KeyboardGeometry

/**
 * Pure decisions behind touch handling that is easy to get subtly wrong. Kept
 * free of Android types.
 */
object TouchRules {

    /** The board the engine samples: with strokes on and an apostrophe key given,
     *  [letters] with that key applied; otherwise [letters] unchanged. */
    fun engineBoard(letters: KeyboardGeometry, apostropheKeyKw: FloatArray?, strokes: Boolean): KeyboardGeometry =
        if (strokes && apostropheKeyKw != null) letters.withApostropheKey(apostropheKeyKw) else letters

    /**
     * Whether a digit tap is dropped: it came from the number row, another finger
     * is swiping, and it was a plain tap.
     */
    fun dropsDigitTap(fromNumberRow: Boolean, otherSwiping: Boolean, plainTap: Boolean): Boolean =
        fromNumberRow && otherSwiping && plainTap

    /**
     * Whether an in-flight finger from the number row hands over to swipe
     * tracking: it is on a letter and its travel has crossed the slop.
     */
    fun handsOverToSwipe(fromNumberRow: Boolean, travelSq: Float, slopSq: Float, onLetter: Boolean): Boolean =
        fromNumberRow && onLetter && travelSq > slopSq

    /**
     * Whether a long press may open the menu: no other finger is on the letters
     * and no swipe is running beside it.
     */
    fun holdOpensMenu(otherOnLetters: Boolean, swipeBeside: Boolean): Boolean = !otherOnLetters && !swipeBeside

    /**
     * Whether a landing is ignored outright: it is on a letter while the engine
     * already holds as many fingers as it can.
     */
    fun ignoresExtraFinger(onLetter: Boolean, engineFull: Boolean): Boolean = onLetter && engineFull

    /**
     * Whether a finger counts as resting: stationary, overlapped, and held for at
     * least [RESTING_MS].
     */
    fun isRestingFinger(stationary: Boolean, heldMs: Long, overlapped: Boolean): Boolean =
        stationary && overlapped && heldMs >= RESTING_MS

    /**
     * Compared with >=, so a still, overlapped finger held exactly 400 ms already rests. All three
     * conditions must hold, so a long hold alone never makes a finger resting.
     */
    private const val RESTING_MS = 400L
}
