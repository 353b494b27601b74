package com.talrotix.keyboard.data

/** One kept copy: [copiedAt] is wall-clock ms; [id] is unique in the history and survives save/load. */
data class Clip(val id: Long, val text: String, val copiedAt: Long)
