package com.talrotix.keyboard.ime

/**
 * A committed word can still be undone only if the cursor is where the
 * commit left it, frames were kept, and the word plus its space still
 * sits right before the cursor.
 */
fun committedStillThere(before: CharSequence, cursor: Int, kept: GestureUndo.Committed): Boolean =
    cursor == kept.end && kept.states.isNotEmpty() &&
        before.endsWith(kept.word + " ")

/**
 * A tap undoes a gesture when undo is enabled, a tentative word is held,
 * nothing is selected and at least one gesture frame is stacked.
 */
fun undoesGesture(tap: Boolean, enabled: Boolean, tentativeLength: Int, selection: Int, gestures: Int): Boolean =
    tap && enabled && tentativeLength > 0 && selection == 0 && gestures > 0

/**
 * The spaced version: no tentative word, nothing selected, and a committed
 * word still [kept]. Disjoint from [undoesGesture] by construction (no
 * tentative word to hold).
 */
fun undoesSpacedGesture(tap: Boolean, enabled: Boolean, tentativeLength: Int, selection: Int, kept: Boolean): Boolean =
    tap && enabled && tentativeLength == 0 && selection == 0 && kept
