package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.Alphabet
import com.talrotix.keyboard.engine.WordPredictor

/**
 * Apostrophe joins: rules for when a word may be continued or split at an apostrophe
 * (`l'amore`, `dell'ultimo`, `it's`). Every function here is pure, so the rules can be checked
 * without an IME.
 */

/**
 * Languages that elide: a word ending in an apostrophe (`dell'`, `l'`) is a continuation there.
 */
val ELIDING_LANGUAGES = setOf("it", "fr")

/**
 * The heads each eliding language joins to the following word with an apostrophe.
 */
val ELISION_HEADS: Map<String, Set<String>> = mapOf(
    "it" to setOf(
        "l", "un", "c", "d", "m", "t", "s", "v", "n", "gl",
        "dell", "nell", "all", "dall", "sull", "coll", "pell", "quell", "quest", "bell",
        "sant", "grand", "tutt", "senz", "com", "dov",
        "anch", "po", "mo",
    ),
    "fr" to setOf(
        "l", "d", "j", "m", "t", "s", "n", "c",
        "qu", "jusqu", "lorsqu", "puisqu", "quoiqu", "presqu", "quelqu",
    ),
)

/**
 * Languages with possessives (`lincoln's`). A word joins there only when it is not one of the
 * given heads and predictor.takesPossessive agrees.
 */
val POSSESSIVE_LANGUAGES = setOf("en")

/**
 * Whether [word] may join behind an apostrophe. [residents] pairs each language with its predictor,
 * [alphabet] is the layout's; only non-eliding residents on the same alphabet are asked.
 */
fun apostropheJoins(
    word: String,
    residents: List<Pair<String, WordPredictor>>,
    alphabet: Alphabet,
    // Selects which prefix check the predictor answers: its list prefixes or its live prefixes.
    elidingOn: Boolean,
    // Heads that never count as possessives.
    heads: Set<String> = emptySet(),
): Boolean {
    // An empty word, or an alphabet whose apostrophe index is negative, never joins.
    if (word.isEmpty() || alphabet.apostrophe < 0) return false
    // The predictor is asked about the word continued past the apostrophe, e.g. "it" becomes
    // "it'".
    val partial = "$word'"
    return residents.any { (lang, predictor) ->
        lang !in ELIDING_LANGUAGES && predictor.alphabet == alphabet && when {
            // The prefix check comes first, so a word the predictor continues joins even when it
            // is a head; heads only block the possessive route.
            if (elidingOn) predictor.holdsListPrefix(partial) else predictor.isLivePrefix(partial) -> true
            lang in POSSESSIVE_LANGUAGES ->
                word.lowercase() !in heads && predictor.takesPossessive(word)
            else -> false
        }
    }
}

/**
 * Whether [word] may open a contraction: it must be learnable, must not be one of [heads], and some
 * non-eliding resident must share the layout's [alphabet].
 */
fun opensContraction(
    word: String,
    residents: List<Pair<String, WordPredictor>>,
    alphabet: Alphabet,
    heads: Set<String>,
): Boolean {
    // Same guard as in apostropheJoins.
    if (word.isEmpty() || alphabet.apostrophe < 0) return false
    // Both checks use the lowercased word, so "L" is matched against the head "l".
    if (!learnable(word.lowercase()) || word.lowercase() in heads) return false
    // No predictor is asked about the word here; a non-eliding resident on the same alphabet is
    // enough.
    return residents.any { (lang, p) -> lang !in ELIDING_LANGUAGES && p.alphabet == alphabet }
}

/**
 * A buffer carrying an apostrophe that none of the books can complete. True when [word] contains an
 * apostrophe and no non-eliding resident on the same [alphabet] holds it as a live prefix.
 */
fun contractionOpen(
    word: String,
    residents: List<Pair<String, WordPredictor>>,
    alphabet: Alphabet,
): Boolean {
    // Without an apostrophe the result is always false; with one and no matching resident,
    // including an empty list, it is true.
    if ('\'' !in word) return false
    return residents.none { (lang, p) ->
        // Eliding languages are excluded, as in apostropheJoins.
        lang !in ELIDING_LANGUAGES && p.alphabet == alphabet && p.isLivePrefix(word)
    }
}

/** The word minus a dangling apostrophe when the contraction is [open]: "dude'" becomes "dude". */
fun openTailDropped(word: String, open: Boolean): String =
    if (open && word.length > 1 && word.endsWith('\'')) word.dropLast(1) else word

/** Whether any of the given languages elides. */
fun elidingEnabled(languages: Collection<String>): Boolean = languages.any { it in ELIDING_LANGUAGES }

/**
 * The words worth learning from [word]: when [joinAt] is an apostrophe with text on both sides, both
 * halves; otherwise the word itself.
 */
fun learnedParts(word: String, joinAt: Int): List<String> =
    if (joinAt !in 1 until word.length - 1 || word[joinAt] != '\'') listOf(word)
    else listOf(word.substring(0, joinAt), word.substring(joinAt + 1))

/** All elision heads of the given languages. */
fun elisionHeadsFor(languages: Collection<String>): Set<String> =
    languages.flatMap { ELISION_HEADS[it].orEmpty() }.toSet()

/** Switches apostrophe strokes on or off for a predictor, setting its heads and possessive flag. */
fun strokeApostrophes(p: WordPredictor, on: Boolean) {
    // Each predictor gets only its own language's heads, never the union of all active languages.
    p.elisionHeads = if (on) elisionHeadsFor(listOf(p.language)) else emptySet()
    // Turning strokes off also clears the possessive flag, so an English predictor stops taking
    // possessives along with its heads.
    p.possessive = on && p.language in POSSESSIVE_LANGUAGES
    p.ridesApostrophes = on
}

/** Whether this emission may take the apostrophe: strokes on, no word pending, other thumb down. */
fun apostropheRides(strokes: Boolean, wordPending: Boolean, otherThumbDown: Boolean): Boolean =
    strokes && !wordPending && otherThumbDown

/** Whether a swiped word may still join: always with strokes on, otherwise only without a swipe. */
fun swipedWordMayJoin(strokes: Boolean, hasSwipe: Boolean): Boolean = strokes || !hasSwipe

/**
 * Whether commit waits for an `'s` tail: strokes are on and the buffer ends on a tapped apostrophe.
 */
fun waitsForApostropheS(strokes: Boolean, endsOnTappedApostrophe: Boolean): Boolean =
    strokes && endsOnTappedApostrophe
