package com.talrotix.keyboard.ime

/** how a trigger's case is matched against what was typed. */
enum class TriggerCase {
    EXACT, IGNORE, CARRY;

    companion object {
        /**
         * A null or unrecognised value falls back to EXACT.
         */
        fun fromPref(value: String?): TriggerCase =
            when (value) {
                "ignore" -> IGNORE
                "carry" -> CARRY
                else -> EXACT
            }
    }
}
