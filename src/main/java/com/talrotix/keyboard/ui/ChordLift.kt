package com.talrotix.keyboard.ui

/** How a release of the selection was resolved. */
enum class ChordLift { FIRE, LIFTED, MOVED, SWIPED }
