package com.talrotix.keyboard.settings

import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen

/** Every keyed row of a preference tree, with the screen it sits in. */
object SettingsIndex {

    /** A row: its [key] and [title], and the key and title of its [screen] (null for the root). */
    class Entry(val key: String, val title: CharSequence?, val screen: String?, val screenTitle: CharSequence?)

    fun entries(group: PreferenceGroup, screen: PreferenceGroup = group): List<Entry> =
        (0 until group.preferenceCount).flatMap { i ->
            when (val p = group.getPreference(i)) {
                is PreferenceScreen -> entries(p, p)
                is PreferenceCategory -> entries(p, screen)
                else -> listOfNotNull(p.key?.let { Entry(it, p.title, screen.key, screen.title) })
            }
        }

    /** The screen the row [key] is in, or null when it is on the root or nowhere. */
    fun screenOf(root: PreferenceGroup, key: String): String? = entries(root).firstOrNull { it.key == key }?.screen
}
