package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.keys.ShiftState

/**
 * A stack of gesture frames for undo, plus the last gesture-commit while
 * undo can still take it back. [pop] returns the newest frame.
 */
class GestureUndo {

    /** The last gesture-commit, while undo can still take it back. */
    class Committed(
        /** What was committed. */
        val word: String,
        /** The cursor position the commit left. */
        val end: Int,
        /** The gesture's tokens. */
        val tokens: List<InputToken>,
        /** The frames standing when the word was committed. */
        val states: List<State>,
    )

    /**
     * One gesture frame: the [text], token count and shift states to
     * restore on undo, and whether the frame's decode came back empty
     * ([emptyDecode]).
     */
    data class State(
        val text: String,
        val tokens: Int,
        val shift: ShiftState.State,
        val wordShift: ShiftState.State,
        val emptyDecode: Boolean,
    )

    var committed: Committed? = null
        private set
    private val states = ArrayList<State>()

    /** The frames still standing, oldest first. */
    fun snapshot(): List<State> = states.toList()

    fun keep(word: Committed) { committed = word }

    /**
     * Hands the kept commit over and clears it, so a second call returns null and one commit is
     * undone at most once.
     */
    fun takeCommitted(): Committed? =
        committed.also { committed = null }

    fun forgetCommitted() { committed = null }

    /**
     * Replaces the whole stack, e.g. with Committed.states; snapshot copies via toList, so later
     * push or pop leave a saved list unchanged.
     */
    fun restore(before: List<State>) {
        states.clear()
        states.addAll(before)
    }

    val size get() = states.size

    fun push(state: State) { states.add(state) }

    /**
     * An empty stack gives null, not an exception.
     */
    fun pop(): State? =
        if (states.isEmpty()) null else states.removeAt(states.size - 1)

    /**
     * Drops the kept commit as well as the frames.
     */
    fun clear() {
        states.clear()
        committed = null
    }
}
