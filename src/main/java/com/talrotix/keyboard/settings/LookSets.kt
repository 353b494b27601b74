package com.talrotix.keyboard.settings

import android.content.SharedPreferences
import android.content.res.Configuration

/**
 * Day and night sets of look preferences. Night values live under the twin keys given by
 * [Prefs.nightTwin] for the keys in [Prefs.NIGHT_TWINS].
 */
object LookSets {

    /** Whether the night set is drawn: the system is in night mode and `pref_look_sets` is on. */
    fun nightDrawn(prefs: SharedPreferences, systemNight: Boolean): Boolean =
        systemNight && prefs.getBoolean("pref_look_sets", false)

    /** [prefs] itself for day, or a view that reads each night twin in place of its day key. */
    fun view(prefs: SharedPreferences, night: Boolean): SharedPreferences =
        if (night) NightView(prefs) else prefs

    /**
     * Copies each day value into its night twin once, then marks the store with
     * `pref_look_night_seeded`. Values that are not a string, int or boolean clear the twin.
     * Returns whether anything was copied.
     */
    fun seed(prefs: SharedPreferences): Boolean {
        // The flag makes this a one-time copy, so day edits made later never reach the night twins
        // through here.
        if (prefs.getBoolean("pref_look_night_seeded", false)) return false
        val all = prefs.all
        val editor = prefs.edit()
        for (key in Prefs.NIGHT_TWINS) {
            val twin = Prefs.nightTwin(key)
            // A day key with no stored value clears its twin, as do long, float and string-set
            // values.
            val value = all[key]
            when (value) {
                is String -> editor.putString(twin, value)
                is Int -> editor.putInt(twin, value)
                is Boolean -> editor.putBoolean(twin, value)
                else -> editor.remove(twin)
            }
        }
        // The flag goes into the same editor, so the twins and the flag are applied together.
        editor.putBoolean("pref_look_night_seeded", true)
        // apply writes to disk in the background, but reads in this process see the new values at
        // once.
        editor.apply()
        return true
    }

    /**
     * Only reads are remapped; edits, getAll and listeners work on the base store's own keys.
     */
    private class NightView(private val base: SharedPreferences) : SharedPreferences {
        /** Maps a key that has a night twin to that twin; other keys pass through. */
        private fun nightKey(key: String?): String? =
            key?.takeIf { it in Prefs.NIGHT_TWINS }?.let(Prefs::nightTwin) ?: key

        /**
         * A twinned key falls back to defValue when its twin is not stored, never to the day
         * value.
         */
        override fun getString(key: String?, defValue: String?) =
            base.getString(nightKey(key), defValue)

        override fun getStringSet(key: String?, defValues: MutableSet<String>?): MutableSet<String>? =
            base.getStringSet(nightKey(key), defValues)

        override fun getInt(key: String?, defValue: Int) =
            base.getInt(nightKey(key), defValue)

        override fun getLong(key: String?, defValue: Long) =
            base.getLong(nightKey(key), defValue)

        override fun getFloat(key: String?, defValue: Float) =
            base.getFloat(nightKey(key), defValue)

        override fun getBoolean(key: String?, defValue: Boolean) =
            base.getBoolean(nightKey(key), defValue)

        /**
         * Reports whether the twin is stored, not the day key.
         */
        override fun contains(key: String?) = base.contains(nightKey(key))

        // Edits go straight to the underlying store, with unmapped keys.
        override fun edit() = base.edit()

        /** The underlying store's values, with unmapped keys. */
        override fun getAll(): MutableMap<String, *> = base.all

        /**
         * Changes to night values reach listeners under the twin key, not the day key.
         */
        override fun registerOnSharedPreferenceChangeListener(
            listener: SharedPreferences.OnSharedPreferenceChangeListener,
        ) = base.registerOnSharedPreferenceChangeListener(listener)

        override fun unregisterOnSharedPreferenceChangeListener(
            listener: SharedPreferences.OnSharedPreferenceChangeListener,
        ) = base.unregisterOnSharedPreferenceChangeListener(listener)
    }

    /** Whether the configuration's [uiMode] is in night mode. */
    fun systemNight(uiMode: Int): Boolean =
        uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}
