package com.talrotix.keyboard.data

/** The text or action a chord types, table `chord_shortcuts`. */
data class ChordShortcut(
    val chord: String,
    val expansion: String,
)
