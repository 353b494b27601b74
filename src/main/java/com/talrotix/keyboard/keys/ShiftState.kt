package com.talrotix.keyboard.keys

/** The shift key's state: off, one letter, or held on (caps lock). */
class ShiftState {
    enum class State { NONE, SHIFT, CAPS_LOCK }

    /** Whether the current SHIFT came from auto-capitalisation rather than the key. */
    private var auto = false

    var state: State = State.NONE
        set(value) { field = value; auto = false }

    val isShifted: Boolean get() = state != State.NONE

    /** A one-shot shift is used up by the letter it capitalised; caps lock stays. */
    fun onLetterCommitted() {
        if (state == State.SHIFT) state = State.NONE
    }

    fun apply(c: Char): Char = if (isShifted) c.uppercaseChar() else c

    /** Auto-capitalisation: on shifts from NONE; off drops only a shift it set itself. */
    fun autoShift(on: Boolean) {
        if (on && state == State.NONE) {
            state = State.SHIFT
            auto = true
        } else if (!on && auto && state == State.SHIFT) {
            state = State.NONE
        }
    }
}
