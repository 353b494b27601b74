package com.talrotix.keyboard.settings

import android.content.SharedPreferences

/** Language handling mode. The value strings are the tokens persisted under `pref_language_mode`. */
enum class LanguageMode(val value: String) {
    ONE("one"), MIX("mix"), FOLLOW("follow");

    companion object {
        /** An unknown or missing token is [ONE]. */
        fun fromPref(value: String?): LanguageMode =
            values().firstOrNull { it.value == value } ?: ONE

        /**
         * The mode the legacy settings meant, or null when neither legacy key is stored.
         * `pref_no_primary` set to true wins over `pref_auto_detect_language`.
         */
        fun fromLegacy(stored: Map<String, Any?>): LanguageMode? {
            // Either legacy key alone counts as stored; with both absent, null tells migrate there
            // is nothing to do.
            if (!stored.containsKey("pref_no_primary") &&
                !stored.containsKey("pref_auto_detect_language")
            ) return null
            // A missing or non-boolean value counts as false.
            val follow = stored["pref_no_primary"] as? Boolean ?: false
            if (follow) return FOLLOW
            val mix = stored["pref_auto_detect_language"] as? Boolean ?: false
            // For example, no_primary false and auto_detect true gives MIX; both false gives ONE.
            return if (mix) MIX else ONE
        }

        /**
         * Replaces the legacy keys with `pref_language_mode`. Does nothing when neither legacy key
         * is stored, so it is safe to call repeatedly.
         */
        fun migrate(prefs: SharedPreferences) {
            val mode = fromLegacy(prefs.all) ?: return
            // commit is synchronous, so the new key is written and both legacy keys removed before
            // migrate returns.
            prefs.edit()
                .putString("pref_language_mode", mode.value)
                .remove("pref_no_primary")
                .remove("pref_auto_detect_language")
                .commit()
        }
    }
}
