/*
 * Lists settings-tree entries whose stored value differs from its default, taking defaults from
 * the given map or a Prefs colour fallback; KEYBOARD_MANAGED keys count as not resettable.
 */
package com.talrotix.keyboard.settings

object ChangedSettings {

    val KEYBOARD_MANAGED = setOf("pref_language", "pref_enabled_languages", "pref_key_arrangement")

    /**
     * A key present in defaults wins even when it maps to null; other keys fall back by their
     * Prefs.dayKey form.
     */
    fun defaultOf(key: String, defaults: Map<String, Any?>): Any? = if (key in defaults) defaults[key] else when (Prefs.dayKey(key)) {
        "pref_theme_color_hex", "pref_trail_color_hex" -> Prefs.colorHexDefault(key)
        else -> null
    }

    // Hex colours compare case-insensitively; sets compare by content.
    fun differs(stored: Any?, default: Any?): Boolean = when {
        stored == null -> false
        // With no default, only a non-empty string counts as changed, so a stored false or 0 does
        // not.
        default == null -> stored is String && stored.isNotEmpty()
        stored is String && default is String && stored.startsWith("#") ->
            !stored.equals(default, ignoreCase = true)
        stored is Set<*> && default is Set<*> -> stored.toSet() != default.toSet()
        else -> stored != default
    }

    /**
     * Keeps tree order and only the first entry for each key.
     */
    fun changed(tree: List<SettingsIndex.Entry>, defaults: Map<String, Any?>, stored: Map<String, *>): List<SettingsIndex.Entry> =
        tree.mapNotNull { entry ->
            if (differs(stored[entry.key], defaultOf(entry.key, defaults))) entry else null
        }.distinctBy { it.key }

    fun resettable(key: String): Boolean = key !in KEYBOARD_MANAGED
}
