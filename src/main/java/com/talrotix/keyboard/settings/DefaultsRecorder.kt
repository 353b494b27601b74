package com.talrotix.keyboard.settings

import androidx.preference.PreferenceDataStore

/**
 * A data store that records the default each key is first read with and hands every default back
 * unchanged. Writes are dropped.
 */
internal class DefaultsRecorder : PreferenceDataStore() {
    private val firstSeen = HashMap<String, Any?>()

    /**
     * Returns the live map, so later reads show up through it.
     */
    val seen: Map<String, Any?> get() = firstSeen

    /** Keeps the first default seen for a key. */
    private fun <T> record(key: String, value: T): T {
        // Checks for the key rather than for a null value, so a null first default stays recorded
        // and later reads cannot replace it.
        if (key !in firstSeen) firstSeen[key] = value
        return value
    }

    override fun getBoolean(key: String, defValue: Boolean) = record(key, defValue)
    override fun getInt(key: String, defValue: Int) = record(key, defValue)
    override fun getLong(key: String, defValue: Long) = record(key, defValue)
    override fun getFloat(key: String, defValue: Float) = record(key, defValue)

    override fun getString(key: String, defValue: String?): String? = record(key, defValue)

    override fun getStringSet(key: String, defValues: Set<String>?): Set<String>? =
        defValues.also { record(key, defValues?.toSet()) }

    /** Nothing is kept — this store exists to be asked, not to be true. */
    override fun putBoolean(key: String, value: Boolean) {}
    /**
     * Since writes are dropped, a later read still returns the caller's default.
     */
    override fun putInt(key: String, value: Int) {}
    override fun putLong(key: String, value: Long) {}
    override fun putFloat(key: String, value: Float) {}
    override fun putString(key: String, value: String?) {}
    override fun putStringSet(key: String, values: Set<String>?) {}
}
