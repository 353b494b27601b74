/*
 * Wraps SharedPreferences as a key-to-string function, where a key with no stored value yields
 * null.
 */
package com.talrotix.keyboard.settings

import android.content.SharedPreferences

internal class PrefLookup(private val prefs: SharedPreferences) : (String) -> String? {
    override fun invoke(key: String): String? {
        return prefs.getString(key, null)
    }
}
