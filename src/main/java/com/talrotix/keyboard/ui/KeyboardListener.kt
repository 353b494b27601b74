package com.talrotix.keyboard.ui

import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.keys.BackspaceUnit
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.layout.Key

/** What [KeyboardView] reports to the input service (internal, as BackspaceUnit is: implement it with an object). */
internal interface KeyboardListener {
    /** A tap (TapToken) or a swipe (SwipeToken) on the letters. */
    fun onToken(token: InputToken)

    /** A tap on any other key, or a step of a held key's [repeat]; its type says what it does. */
    fun onKey(key: Key, repeat: Boolean = false)

    /** A cell of [key]'s long-press popup picked: text, a marked action glyph or a shift-case cell. */
    fun onAlternate(key: Key, cell: String)

    /** Cell [index] of the mode key's menu: ends in performMenuAction(index). */
    fun onMenuAction(index: Int)

    /** A backspace slide stages [units] units in [unit]'s granularity (0 = none); see [onBackspaceCommit]. */
    fun onBackspaceSlide(units: Int, unit: BackspaceUnit)

    /** The backspace slide ended: commit what is staged. */
    fun onBackspaceCommit()

    /** A space-bar slide moves the cursor [steps] (negative = left), by words when [words]. */
    fun onCursorSlide(steps: Int, words: Boolean)

    /** A chord fired: the service looks [chord] up in its chord table. */
    fun onChord(chord: ChordKey)

    /** A key-edge swipe fired its binding's [output]. */
    fun onEdgeSwipe(output: String)

    /** The letters were laid out: the board the engine samples. */
    fun onGeometry(geometry: KeyboardGeometry)
}
