package com.talrotix.keyboard.ime

import com.talrotix.keyboard.layout.SymbolRows

/** The language a field starts with.
 *
 * A stored language that differs from the last one this keyboard synced is
 * the user's choice and wins. Otherwise [followSystem] decides whether the
 * subtype or the stored language leads; "en" when neither is known. */
fun languageOnInputStart(
    storedLanguage: String?,
    syncedLanguage: String?,
    subtypeLanguage: String?,
    followSystem: Boolean = true
): String {
    // A stored language equal to the synced one carries no user choice, so the system subtype may
    // replace it.
    if (storedLanguage != null && storedLanguage != syncedLanguage) return storedLanguage
    // With followSystem on, a "de" subtype beats a stored "en" unless "en" differs from the synced
    // language.
    return if (followSystem) subtypeLanguage ?: storedLanguage ?: "en"
    else storedLanguage ?: subtypeLanguage ?: "en"
}

/** Whether the stored or the synced language still differs from [language]. */
fun languageSyncNeedsWrite(storedLanguage: String?, syncedLanguage: String?, language: String) =
    storedLanguage != language || syncedLanguage != language

/** Talrotix's language for an InputMethodSubtype, folding the legacy 'iw' tag to he
 * and the Norwegian variants to no. */
fun talrotixLanguageOf(subtypeLanguage: String?): String? = when (subtypeLanguage) {
    "iw" -> "he"
    "nb", "nn" -> "no"  // Bokmal/Nynorsk
    else -> subtypeLanguage
}

/** Indices of the subtypes whose language is among [languages], in declaration
 * order. */
fun subtypesFor(locales: List<String?>, languages: Collection<String?>): List<Int> =
    locales.indices.filter { talrotixLanguageOf(locales[it]?.substringBefore('_')) in languages }

/** Which arrangement a language change writes, and whether it counts as
 * applied automatically: fr turns qwerty into azerty, and leaving fr undoes an
 * azerty that was applied automatically. */
fun arrangementOnLanguageChange(stored: String, autoApplied: Boolean, language: String): ArrangementChange =
    if (language == "fr") {
        // Only a qwerty stored layout is swapped; any other choice stays and keeps its automatic
        // flag only if it is an automatic azerty.
        if (stored == "qwerty") ArrangementChange("azerty", true)
        else ArrangementChange(null, autoApplied && stored == "azerty")
    } else {
        // An azerty the user picked stays when leaving fr; only an automatic one returns to
        // qwerty.
        if (autoApplied && stored == "azerty") ArrangementChange("qwerty", false)
        else ArrangementChange(null, false)
    }

/** Whether to return to letters after a space: enabled and on a symbol page. */
fun lettersAfterSpace(enabled: Boolean, board: String?): Boolean =
    enabled && board in SymbolRows.PAGES

/** Whether a fresh (non-restarting) open switches the keyboard back to letters. */
fun opensOnLetters(restarting: Boolean, enabled: Boolean, onLetters: Boolean): Boolean =
    enabled && !restarting && !onLetters

/** Whether a fresh (non-restarting) open of a numeric field shows the numpad. */
fun opensOnNumpad(restarting: Boolean, enabled: Boolean, numeric: Boolean): Boolean =
    enabled && !restarting && numeric

/**
 * A fresh input start ends a lingering caps lock; [restarting] draws the
 * same distinction [opensOnLetters] does.
 */
fun endsCapsLockOnStart(restarting: Boolean, enabled: Boolean, capsLock: Boolean): Boolean =
    enabled && !restarting && capsLock
