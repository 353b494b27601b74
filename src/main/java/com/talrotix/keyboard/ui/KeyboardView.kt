/*
 * Pure helpers that decide when the mode and space chords arm, how a chord trigger key's lift is
 * classified, which chord glyphs the space key shows, and where strip cells and popups are placed.
 * Each takes flags and measurements from the caller and returns a decision without holding state,
 * so calls can come in any order.
 */
package com.talrotix.keyboard.ui

import com.talrotix.keyboard.keys.ChordTrigger
import kotlin.math.max

/** Default hold time (ms) before the mode chord arms. */
const val CHORD_ARM_MS_DEFAULT = 150L

/** Shorter default hold time (ms) before the space chord arms. */
const val SPACE_CHORD_ARM_MS_DEFAULT = 50L

/**
 * Arms only while the mode key is held and unmoved, and the hold has reached armMs; for example,
 * heldMs 150 with armMs 150 arms because the test is inclusive.
 */
internal fun chordArms(modeHeld: Boolean, modeMoved: Boolean, heldMs: Long, armMs: Long): Boolean =
    modeHeld && !modeMoved && heldMs >= armMs

fun spaceSlideAllowed(labelsUp: Boolean, wiggleOn: Boolean): Boolean =
    !(labelsUp && wiggleOn)

/**
 * With labels up and wiggle on, the larger slop wins; for example, a tap slop of 8 and a wiggle
 * slop of 20 give 20.
 */
fun triggerSlopPx(labelsUp: Boolean, wiggleOn: Boolean, tapSlopPx: Float, wiggleSlopPx: Float): Float =
    if (labelsUp && wiggleOn) maxOf(tapSlopPx, wiggleSlopPx) else tapSlopPx

/**
 * The cap is applied last, so the view width beats minCell; for example, keyW 90, 3 cells, minCell
 * 40, viewW 100 and margin 10 give max(30, 40) = 40, capped to 80 / 3 ≈ 26.7.
 */
internal fun stripCellOver(keyW: Float, cells: Int, minCell: Float, viewW: Float, margin: Float) =
    max(keyW / cells, minCell).coerceAtMost((viewW - 2f * margin) / cells)

/** Which armed chords to show on the space key, in MODE-then-SPACE order. */
internal fun armedChordTriggers(modeArmed: Boolean, spaceArmed: Boolean): List<ChordTrigger> =
    buildList {
        if (modeArmed) add(ChordTrigger.MODE)
        if (spaceArmed) add(ChordTrigger.SPACE)
    }

/** Which chord label glyphs the space key shows (display only), in MODE-then-SPACE order. */
internal fun chordLabelTriggers(modeDue: Boolean, spaceDue: Boolean): List<ChordTrigger> =
    listOfNotNull(ChordTrigger.MODE.takeIf { modeDue }, ChordTrigger.SPACE.takeIf { spaceDue })

/** What a chord trigger key's lift should do, given whether it is still held, moved, or travelled past the slop. */
fun chordAtLift(triggerHeld: Boolean, triggerMoved: Boolean, travelSq: Float, slopSq: Float): ChordLift = when {
    // The checks run in order: release, then movement, then travel. Travel exactly equal to the
    // slop still fires.
    !triggerHeld -> ChordLift.LIFTED
    triggerMoved -> ChordLift.MOVED
    travelSq > slopSq -> ChordLift.SWIPED
    else -> ChordLift.FIRE
}

/** Clamps a popup's left edge to stay [margin] inside both view edges; a popup too wide to fit is pinned to the left margin. */
fun popupLeft(rawLeft: Float, w: Float, viewW: Float, margin: Float): Float =
    rawLeft.coerceIn(margin, (viewW - w - margin).coerceAtLeast(margin))
