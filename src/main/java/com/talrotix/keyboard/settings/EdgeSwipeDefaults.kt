package com.talrotix.keyboard.settings

import android.content.SharedPreferences

import com.talrotix.keyboard.keys.EdgeSwipeBinding
import com.talrotix.keyboard.keys.EdgeSwipeBindings

/** One-time additions to the stored edge-swipe bindings. */
internal object EdgeSwipeDefaults {

    /** Applies each seed that has not run yet and marks it as done. */
    fun applyTo(prefs: SharedPreferences) {
        // Order matters. apply() updates the in-memory values at once, so each seed reads the
        // bindings the one before it wrote.
        seed(prefs, "pref_shift_case_seeded", EdgeSwipeBindings::withShiftCase)
        seed(prefs, "pref_edit_page_seeded", EdgeSwipeBindings::withEditPage)
        seed(prefs, "pref_edit_page_up_seeded", EdgeSwipeBindings::withEditPageUp)
    }

    private fun seed(
        prefs: SharedPreferences,
        flag: String,
        add: (List<EdgeSwipeBinding>) -> List<EdgeSwipeBinding>,
    ) {
        // Once the flag is set, the seed never runs again, even if the user later removes what it
        // added.
        if (prefs.getBoolean(flag, false)) return
        // The flag and the new bindings go in one editor, so one apply() writes both.
        val editor = prefs.edit().putBoolean(flag, true)
        // With nothing stored yet, only the flag is written.
        val stored = prefs.getString("pref_edge_swipes", null)
        if (stored != null) {
            val bindings = EdgeSwipeBindings.parse(stored)
            editor.putString("pref_edge_swipes", EdgeSwipeBindings(add(bindings.bindings)).serialize())
        }
        editor.apply()
    }
}
