/*
 * Makes one pass over a snapshot of the stored values and puts every copied twin into a single
 * editor, written at the end.
 */
package com.talrotix.keyboard.settings

import android.content.SharedPreferences

/**
 * Copies each global value of an orientation-split setting to its landscape twin, so the split
 * keeps what the user had instead of resetting it.
 *
 * Only an Int stored for the global key is copied, and only when the twin has no value yet. A
 * value nothing ever wrote copies nothing, so a fresh install reads the shipped default.
 */
object OrientationPrefs {

    fun migrate(prefs: SharedPreferences) {
        val all = prefs.all
        var copied = false
        val editor = prefs.edit()
        Prefs.LANDSCAPE_TWINS.forEach { base ->
            val twin = Prefs.landscapeTwin(base)
            // A missing key or a value of any other type skips that key, leaving its twin
            // untouched.
            val value = all[base] as? Int ?: return@forEach
            if (!all.containsKey(twin)) {
                editor.putInt(twin, value)
                copied = true
            }
            // No `else`: a twin that already has a value keeps it.
        }
        // Written synchronously, and only when something was copied.
        if (copied) editor.commit()
    }

}
