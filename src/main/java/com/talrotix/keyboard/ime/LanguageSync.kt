/*
 * Keeps the keyboard's language preference and the system's input method subtype in step, in both
 * directions. A subtype change from the system is written into "pref_language" and
 * "pref_synced_language" when sync is on. At input start, languageOnInputStart weighs the saved
 * preference against the current subtype: either the system's language is accepted, or the
 * matching subtype is requested and switched to through switchTo. syncEnabledSubtypes passes the
 * configured languages to the system as enabled subtypes. The manager and this package's
 * InputMethodInfo are looked up lazily and then kept.
 */
package com.talrotix.keyboard.ime

import android.inputmethodservice.InputMethodService
import android.os.Build
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.view.inputmethod.InputMethodSubtype
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.settings.KeyboardConfig
import com.talrotix.keyboard.settings.Prefs

/** System-language ↔ keyboard-language reconciliation. */
class LanguageSync(
    private val service: InputMethodService,
    private val config: () -> KeyboardConfig,
) {
    /**
     * Hashes last accepted by setExplicitlyEnabledInputMethodSubtypes; null until the first
     * success, so the first non-empty set is always sent.
     */
    private var enabledSubtypeHashes: IntArray? = null
    private val inputMethodManager: InputMethodManager by lazy {
        service.getSystemService(InputMethodManager::class.java)!!
    }
    /**
     * Null when the system lists no input method from this package; every caller then returns
     * early.
     */
    private val inputMethodInfo by lazy {
        inputMethodManager.inputMethodList.firstOrNull { it.packageName == service.packageName }
    }

    fun onSubtypeChanged(newSubtype: InputMethodSubtype?) {
        if (!config().syncSystemLanguage) return
        acceptSubtypeLanguage(subtypeLanguage(newSubtype) ?: return)
    }

    /**
     * The locale is cut at its first underscore, so "en_US" is passed on as "en"; a null subtype
     * passes null.
     */
    private fun subtypeLanguage(subtype: InputMethodSubtype?): String? =
        talrotixLanguageOf(subtype?.locale?.substringBefore('_'))

    private fun acceptSubtypeLanguage(language: String) {
        // Languages outside Prefs.ALL_LANGUAGES are ignored, so no unsupported value reaches the
        // preference.
        if (language !in Prefs.ALL_LANGUAGES) return
        val sp = PreferenceManager.getDefaultSharedPreferences(service)
        if (!languageSyncNeedsWrite(
                sp.getString("pref_language", null),
                sp.getString("pref_synced_language", null),
                language,
            )
        ) return
        // Both keys are written together, so "pref_synced_language" records the value this sync
        // set last.
        sp.edit().putString("pref_language", language).putString("pref_synced_language", language).apply()
    }

    fun applyArrangementForLanguage(prefs: SharedPreferences, language: String) {
        val autoApplied = prefs.getBoolean("pref_arrangement_auto_applied", false)
        val change = arrangementOnLanguageChange(
            config().keyArrangement,
            autoApplied,
            language,
        )
        // When the arrangement and the auto-applied flag are both unchanged, no preference write
        // happens.
        if (change.arrangement == null && change.autoApplied == autoApplied) return
        prefs.edit().apply {
            change.arrangement?.let { putString("pref_key_arrangement", it) }
            putBoolean("pref_arrangement_auto_applied", change.autoApplied)
            apply()
        }
    }

    fun syncEnabledSubtypes() {
        // setExplicitlyEnabledInputMethodSubtypes exists only from API 34, so older systems skip
        // this.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        val ime = inputMethodInfo ?: return
        // subtypesFor returns positions in the subtype list, chosen from the locales and the
        // enabled languages; each position becomes that subtype's hashCode, which the system call
        // takes.
        val hashes = (0 until ime.subtypeCount).map { ime.getSubtypeAt(it) }
            .let { subtypes -> subtypesFor(subtypes.map { it.locale }, config().enabledLanguages).map { subtypes[it].hashCode() } }
            .toIntArray()
        // An empty set is never sent, and an unchanged set is not resent.
        if (hashes.isEmpty() || hashes.contentEquals(enabledSubtypeHashes)) return
        try {
            inputMethodManager.setExplicitlyEnabledInputMethodSubtypes(ime.id, hashes)
            enabledSubtypeHashes = hashes
            DecodeTrace.log { "  subtypes enabled=${config().enabledLanguages}" }
        } catch (e: RuntimeException) {
            DecodeTrace.log { "  subtypes refused ${e.javaClass.simpleName}" }
        }
    }

    fun synchronizeLanguageOnStart() {
        syncEnabledSubtypes()
        val prefs = PreferenceManager.getDefaultSharedPreferences(service)
        val systemLanguage = subtypeLanguage(inputMethodManager.currentInputMethodSubtype)
        val target = languageOnInputStart(
            prefs.getString("pref_language", null),
            prefs.getString("pref_synced_language", null),
            systemLanguage,
            config().syncSystemLanguage,
        )
        // When the target matches the active subtype, only the preferences are written; otherwise
        // a switch is requested. The arrangement follows the target either way.
        if (target == systemLanguage) acceptSubtypeLanguage(target) else requestLanguageSubtype(target)
        applyArrangementForLanguage(prefs, target)
    }

    fun requestLanguageSubtype(language: String) {
        val ime = inputMethodInfo ?: return
        // A switch is requested only while this input method is the default one.
        if (Settings.Secure.getString(service.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD) != ime.id) return
        val subtype = (0 until ime.subtypeCount).asSequence().map { ime.getSubtypeAt(it) }
            .firstOrNull { subtypeLanguage(it) == language } ?: return
        // The subtype is already active, so no switch is needed and the language is just recorded.
        if (subtype == inputMethodManager.currentInputMethodSubtype) {
            acceptSubtypeLanguage(language)
            return
        }
        switchTo(ime.id, subtype)
    }

    fun switchTo(id: String, subtype: InputMethodSubtype) {
        // API 28 and later switch through the service; older systems need the window token, and
        // without a window nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            service.switchInputMethod(id, subtype)
        } else {
            val token = service.window?.window?.attributes?.token ?: return
            @Suppress("DEPRECATION")
            inputMethodManager.setInputMethodAndSubtype(token, id, subtype)
        }
    }
}
