package com.talrotix.keyboard.ime

import java.util.Locale

/**
 * Trigger → targets, with a lower-cased index for case-insensitive lookup.
 * Framework-free for unit tests.
 */
class ExpansionTable(val byTrigger: Map<String, List<String>>) {
    /** Lowercased → stored; the first stored key wins, except that an all-lowercase key replaces another casing. */
    private val byLower: Map<String, String> = byTrigger.keys
        .fold(HashMap<String, String>()) { map, key ->
            val low = key.lowercase(Locale.ROOT)
            // Keys differing only in case share one lowercased slot; e.g. "Brb" then "brb" leaves
            // "brb", while "BRB" then "Brb" keeps "BRB".
            val prior = map[low]
            // Prefer the all-lowercase key over a differently cased one.
            if (prior == null || (key == low && prior != low)) map[low] = key
            map
        }

    /** The stored key a typed trigger resolves to under [mode], or null. */
    fun storedFor(typed: String, mode: TriggerCase): String? {
        // An exact match always wins, even when a lowercase sibling is stored.
        if (typed in byTrigger) return typed
        // EXACT mode disables the fallback, so case variants resolve to nothing.
        return if (mode == TriggerCase.EXACT) null else byLower[typed.lowercase(Locale.ROOT)]
    }

    companion object {
        val EMPTY = ExpansionTable(emptyMap())
    }
}
