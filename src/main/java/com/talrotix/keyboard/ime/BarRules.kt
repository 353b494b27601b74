/*
 * Pure rules for the suggestion bar, with no shared state. They decide when the correction strip
 * and the typed literal appear, and which mark a word gets. They also pick which entry is bold,
 * find the previous word used for prediction, merge next-word lists and say when a weight slide
 * learns.
 */
package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.AccentFolder
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.engine.models.WordCandidate
import com.talrotix.keyboard.ui.BarMark

private const val PREDICT_OPENERS = "\"(\u00AB\u201C\u2018"

fun provenanceOf(candidates: List<WordCandidate>): Map<String, String> {
    if (candidates.isEmpty()) return emptyMap()
    val map = HashMap<String, String>(candidates.size * 2)
    for (c in candidates) {
        // The first candidate with a non-empty language wins for each lowercased word, because
        // putIfAbsent never overwrites.
        if (c.language.isNotEmpty()) map.putIfAbsent(c.word.lowercase(), c.language)
    }
    return map
}

fun writtenAsTyped(written: String, literal: String): Boolean =
    AccentFolder.fold(written.lowercase()) == literal

fun showsCorrectionStrip(word: String, offersCorrections: Boolean, optionCount: Int): Boolean =
    word.isNotEmpty() && offersCorrections && optionCount > 1

fun literalZone(
    literal: String,
    autocorrects: Boolean,
    leavesAccentsOff: Boolean,
    blocked: Boolean = false,
): String = if (blocked || (autocorrects && leavesAccentsOff)) "" else literal

fun suggestionZoneWords(
    candidates: List<String>,
    literal: String,
    literalSecond: Boolean = false,
): List<String> =
    when {
        literal.isEmpty() -> candidates
        // The literal is appended at the end unless it is already listed.
        !literalSecond -> if (literal in candidates) candidates else candidates + literal
        else -> {
            val at = candidates.indexOf(literal)
            if (at in 0..1) candidates
            else {
                // If the literal sits beyond the first two slots or is missing, it moves to
                // second: [a,b,x] or [a,b] with literal x gives [a,x,b].
                val others = candidates - literal
                others.take(1) + literal + others.drop(1)
            }
        }
    }

fun wordMark(
    inList: Boolean,
    personal: Boolean,
    learnable: Boolean,
    teachesNothing: Boolean,
    blocked: Boolean,
): BarMark = when {
    // Order matters: a listed word gets no mark even if it is personal.
    inList -> BarMark.NONE
    personal -> BarMark.PERSONAL
    learnable && !teachesNothing && !blocked -> BarMark.LEARN
    else -> BarMark.UNKNOWN
}

fun boldIndex(words: List<String>, spaceWord: String?): Int =
    if (spaceWord.isNullOrEmpty()) -1 else words.indexOfFirst { it.equals(spaceWord, true) }

fun previousWordForPrediction(before: CharSequence?): String? {
    // A word is found only when the text ends in a space, e.g. "say (hello " gives "hello".
    if (before.isNullOrEmpty() || before.last() != ' ') return null
    var end = before.length
    while (end > 0 && before[end - 1] == ' ') end--
    var start = end
    while (start > 0 && (before[start - 1].isLetter() || before[start - 1] == '\'')) start--
    if (start == end) return null
    // A word glued to other punctuation is rejected: "a.b " gives null.
    if (start > 0 && !before[start - 1].isWhitespace() && before[start - 1] !in PREDICT_OPENERS) return null
    // All-apostrophe runs trim to empty and give null.
    return before.subSequence(start, end).toString().trim('\'').ifEmpty { null }
}

fun mergeNextWords(
    active: List<WordPredictor.NextWord>,
    other: List<WordPredictor.NextWord>,
    limit: Int,
): List<WordPredictor.NextWord> {
    val seen = HashSet<String>()
    return (active + other)
        .sortedByDescending { it.score }
        .filter { seen.add(it.word.lowercase()) }
        .take(limit)
}

fun showsBeside(
    stripUp: Boolean,
    nextWordOn: Boolean,
    besideOn: Boolean,
    recentWords: Boolean,
    corrections: Int,
    nextFound: Boolean,
): Boolean = stripUp && nextWordOn && besideOn && !recentWords && corrections > 0 && nextFound

fun weightSlideLearns(teachesNothing: Boolean, privateMode: Boolean, allowed: Boolean): Boolean =
    !teachesNothing || (allowed && !privateMode)
