@file:JvmName("InputStartRulesKt")

package com.talrotix.keyboard.ime

import com.talrotix.keyboard.layout.SymbolRows

/**
 * The language needs writing only when the stored or the synced language
 * differs from [language].
 */
fun languageSyncNeedsWrite(storedLanguage: String?, syncedLanguage: String?, language: String): Boolean =
    storedLanguage != language || syncedLanguage != language

/**
 * The dictionary language of a fresh input start. A stored choice that
 * differs from the synced language wins. Follow-system OFF keeps the stored
 * choice, falling back to the subtype language and finally English;
 * follow-system ON takes the subtype language, falling back to the stored
 * choice and finally English.
 */
fun languageOnInputStart(
    storedLanguage: String?,
    syncedLanguage: String?,
    subtypeLanguage: String?,
    followSystem: Boolean = true,
): String? = when {
    // This wins regardless of followSystem. Example: stored "de", synced "en", subtype "fr" gives
    // "de".
    storedLanguage != null && storedLanguage != syncedLanguage -> storedLanguage

    // From here on the stored language is null or equals the synced one. Example: stored null,
    // subtype "fr" gives "fr".
    !followSystem -> storedLanguage ?: subtypeLanguage ?: "en"

    // Example: stored "en" equal to synced "en", subtype "es" gives "es"; with subtype null it
    // gives "en".
    subtypeLanguage == null -> storedLanguage ?: "en"

    else -> subtypeLanguage
}

/**
 * The keyboard's own language for an Android subtype language: the legacy
 * Hebrew code `iw` maps to `he`, and `nb`/`nn` map to `no`.
 */
fun talrotixLanguageOf(subtypeLanguage: String?): String? = when (subtypeLanguage) {
    "iw" -> "he"
    "nb", "nn" -> "no"
    else -> subtypeLanguage
}

/**
 * Which subtypes serve [languages], named the way [talrotixLanguageOf]
 * names them (indices into [locales], so the caller owns the subtype
 * objects).
 */
fun subtypesFor(locales: List<String?>, languages: Collection<String>): List<Int> =
    locales.indices.filter { talrotixLanguageOf(locales[it]?.substringBefore('_')) in languages }

/**
 * The French rule: AZERTY when French comes online, qwerty when it leaves
 * — but only when the azerty was [autoApplied].
 */
fun arrangementOnLanguageChange(
    stored: String,
    autoApplied: Boolean,
    language: String,
): ArrangementChange = when (language) {
    "fr" -> when {
        // Only qwerty switches to azerty and is marked auto-applied; any other stored arrangement
        // stays as it is.
        stored == "qwerty" -> ArrangementChange("azerty", true)
        // Nothing moves; an auto-applied azerty stays marked as applied.
        else -> ArrangementChange(null, autoApplied && stored == "azerty")
    }
    // Leaving French: put qwerty back only over an auto-applied azerty.
    else -> when {
        // The mark is cleared on every non-French language, whether or not the arrangement moves.
        autoApplied && stored == "azerty" -> ArrangementChange("qwerty", false)
        else -> ArrangementChange(null, false)
    }
}

/** Whether to return to letters after a space: enabled and on a symbol page. */
fun lettersAfterSpace(enabled: Boolean, board: String?): Boolean =
    enabled && board in SymbolRows.PAGES

/**
 * Whether a fresh input start resets the keyboard to LETTERS. A restart
 * ([restarting]) is never a new start, and the setting off leaves it alone.
 */
fun opensOnLetters(restarting: Boolean, enabled: Boolean, onLetters: Boolean): Boolean =
    enabled && !restarting && !onLetters

/**
 * Whether a fresh input start opens on the numpad for a [numeric] field.
 * Like [opensOnLetters], restarts and the setting off leave it alone.
 */
fun opensOnNumpad(restarting: Boolean, enabled: Boolean, numeric: Boolean): Boolean =
    enabled && !restarting && numeric

/**
 * A fresh input start ends a lingering caps lock; [restarting] draws the
 * same distinction [opensOnLetters] does.
 */
fun endsCapsLockOnStart(restarting: Boolean, enabled: Boolean, capsLock: Boolean): Boolean =
    enabled && !restarting && capsLock
