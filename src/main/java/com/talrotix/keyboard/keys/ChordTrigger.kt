package com.talrotix.keyboard.keys

/** What a chord button depends on: the held mode key or the Space overlay. */
enum class ChordTrigger { MODE, SPACE }
