package com.talrotix.keyboard.layout

import com.talrotix.keyboard.engine.Alphabet

/** One key: what it shows and emits, and where it sits as fractions of the board (origin top-left). */
data class Key(
    val id: String,
    val type: KeyType,
    val label: String,
    val output: String,
    val x: Float,
    val y: Float,
    val w: Float,
    val h: Float,
    val hint: String? = null,
    val alternates: List<String> = emptyList(),
    val alphabet: Alphabet = Alphabet.LATIN,
)
