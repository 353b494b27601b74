package com.talrotix.keyboard.layout

import com.talrotix.keyboard.engine.Alphabet

/**
 * Defaults describe a plain board: no native accents, free to be split or rearranged, and Latin
 * alphabet. Layouts only opt into these by passing them explicitly.
 */
data class KeyboardLayout(
    val name: String,
    val locale: String,
    val keys: List<Key>,
    /** True when [keys] already encodes the locale's native characters (e.g. Esperanto
     *  ĉ ĝ ĥ ĵ ŝ ŭ, the Scandinavian æ ø å, etc.). */
    val nativeAccents: Boolean = false,
    /** True when this layout's natural arrangement is the accepted one (a full native board whose
     *  characters are where people expect them), so the keyboard shows it as-is and never splits.
     *  This is knowledge about this arrangement rather than a preference, so it rides with the layout. */
    val fixedArrangement: Boolean = false,
    val alphabet: Alphabet = Alphabet.LATIN,
)
