/*
 * Seeds MODE-chord shortcuts for the next-language and peck-mode actions: plan derives the
 * assignments from two legacy prefs, the seeded flag and existing rows, and applyTo writes them in
 * one transaction, then removes those prefs and sets the flag.
 */
package com.talrotix.keyboard.settings

import android.content.Context
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.keys.ChordTrigger
import com.talrotix.keyboard.keys.EditorAction

object ChordDefaults {

    const val LANGUAGE_KEY = 'l'

    const val PECK_KEY = 'p'

    private const val OFF = "none"

    fun plan(
        storedLanguage: String?,
        storedPeck: String?,
        seeded: Boolean,
        rows: Map<String, String>,
    ): List<Pair<String, String>>? {
        // Already seeded with no legacy pref left: returning null makes applyTo leave both the
        // database and the prefs untouched.
        if (seeded && storedLanguage == null && storedPeck == null) return null
        val plan = ArrayList<Pair<String, String>>(3)
        // Copied so that later placements see chords bound earlier in this same plan.
        val shadowed = HashMap(rows)
        val cycle = storedLanguage ?: if (seeded) null else LANGUAGE_KEY.toString()
        if (cycle != null && cycle != OFF) place(cycle, EditorAction.NEXT_LANGUAGE, true, shadowed, plan)
        val peck = storedPeck ?: if (seeded) null else PECK_KEY.toString()
        // The default 'p' never displaces an existing binding; only an explicitly stored letter
        // may move the occupant to the SPACE chord.
        if (peck != null && peck != OFF) place(peck, EditorAction.TOGGLE_PECK_MODE, storedPeck != null && storedPeck != OFF, shadowed, plan)
        return plan
    }

    // Binds the MODE chord for the letter; an existing different binding is moved to the SPACE chord when allowed.
    private fun place(value: String, action: EditorAction, shadowable: Boolean, shadowed: MutableMap<String, String>, plan: MutableList<Pair<String, String>>) {
        // Values that are not exactly one character are ignored; for example "L" binds MODE+l.
        val letter = value.singleOrNull()?.lowercaseChar() ?: return
        val mode = ChordKey(ChordTrigger.MODE, letter).encode()
        val occupant = shadowed[mode]
        if (occupant != null) {
            if (occupant == action.output) return
            if (!shadowable) return

            val space = ChordKey(ChordTrigger.SPACE, letter).encode()
            // If the SPACE chord is also taken, the action is not bound and the occupant stays
            // where it is.
            if (shadowed[space] != null) return
            plan += space to occupant
            shadowed[space] = occupant
        }
        plan += mode to action.output
        shadowed[mode] = action.output
    }

    @Synchronized
    fun applyTo(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val old = prefs.all
        val plan = plan(
            storedLanguage = old["pref_lang_cycle_key"] as? String,
            storedPeck = old["pref_peck_chord_key"] as? String,
            seeded = prefs.getBoolean("pref_chord_defaults_seeded", false),
            rows = TalrotixDb.get(context).chordShortcuts().all()
                .associate { it.chord to it.expansion },
        ) ?: return
        val db = TalrotixDb.get(context)
        db.runInTransaction {
            for ((chord, action) in plan) db.chordShortcuts().assign(chord, action)
        }
        // Committed only after the transaction, so a failed write leaves the prefs in place for
        // the next call.
        prefs.edit()
            .remove("pref_lang_cycle_key")
            .remove("pref_peck_chord_key")
            .putBoolean("pref_chord_defaults_seeded", true)
            .commit()
    }
}
