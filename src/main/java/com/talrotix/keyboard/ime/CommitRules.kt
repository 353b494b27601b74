/*
 * Pure decision helpers for committing, autocorrecting, learning, undoing and blocking words.
 * Callers pass in editor state as plain values (text before the cursor, tentative word, counts,
 * flags) and get back booleans, character spans or filtered lists. Spans are measured back from
 * the end of the given text, and -1 means no match.
 */
package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.models.WordCandidate
import com.talrotix.keyboard.ui.BarAdjust

/**
 * With no live text this is always true; otherwise both strings must match once their last
 * unreadableTail characters are dropped, so "helo" and "help" with tail 1 both become "hel" and
 * count as still selected.
 */
fun stagedStillSelected(live: String?, staged: String, unreadableTail: Int): Boolean =
    live == null || live.dropLast(unreadableTail) == staged.dropLast(unreadableTail)

fun spaceCommitWord(
    tentative: String,
    swipeLead: String?,
    hasSwipe: Boolean,
    literal: String,
    privateMode: Boolean,
    addressField: Boolean,
    selection: Int,
    asWritten: Boolean,
    autocorrect: () -> String?,
): String = when {
    // A swipe commits its leading word, falling back to the tentative text, and never calls
    // autocorrect.
    hasSwipe -> swipeLead ?: tentative
    // The autocorrect lambda runs only after this guard passes, and a null result keeps the
    // tentative text.
    !asWritten &&
        tapCommitMayCorrect(hasSwipe, literal, privateMode, addressField, selection) ->
        autocorrect() ?: tentative
    else -> tentative
}

fun commitMayRewrite(addressField: Boolean, selection: Int): Boolean =
    !addressField && selection == 0

fun holdsDictionaryInstall(tentativeLength: Int, composerPending: Boolean): Boolean =
    tentativeLength > 0 || composerPending

fun tapCommitMayCorrect(
    hasSwipe: Boolean,
    literal: String,
    privateMode: Boolean,
    addressField: Boolean,
    selection: Int,
): Boolean =
    !hasSwipe && literal.isNotEmpty() && !privateMode &&
        commitMayRewrite(addressField, selection)

/**
 * Gives how far stored exceeds after, floored at 0: stored 5 and after 3 give 2, stored 2 and
 * after 3 give 0, and a missing stored value gives 0.
 */
fun learnedCountGap(after: Int, stored: Int?): Int =
    if (stored == null) 0 else (stored - after).coerceAtLeast(0)

/**
 * Returns how many characters to delete to undo a correction, or -1. For example, before "went
 * there " with corrected "there" and typedAfter 1 gives a span of 6 and a tail of "there ", so the
 * result is 6.
 */
fun autocorrectUndoSpan(before: CharSequence, corrected: String, typedAfter: Int): Int {
    if (typedAfter !in 0..1 || corrected.isEmpty()) return -1
    val span = corrected.length + typedAfter
    if (before.length < span) return -1
    val tail = before.subSequence(before.length - span, before.length)
    if (!tail.startsWith(corrected)) return -1
    // A letter or digit after the corrected word means typing went on, so undo is refused.
    if (typedAfter == 1 && tail.last().isLetterOrDigit()) return -1
    return span
}

fun replayLearns(
    counts: MutableMap<String, Int>,
    lang: String,
    learns: List<LearnJournal.Learn>,
    trieHas: (String) -> Boolean,
): List<String> {
    // Holds each word's count from before its first entry, because putIfAbsent keeps that first
    // value when the same word appears in several entries.
    val before = hashMapOf<String, Int>()
    for (learn in learns) {
        if (learn.lang != lang) continue
        // Zero or negative amounts for unknown words are skipped so they don't add zero entries.
        if (learn.amount <= 0 && learn.word !in counts) continue
        before.putIfAbsent(learn.word, counts[learn.word] ?: 0)
        counts[learn.word] = ((counts[learn.word] ?: 0) + learn.amount).coerceAtLeast(0)
    }
    return before.filter { (word, b) ->
        userDictNeedsReload(b, counts[word] ?: 0, trieHas(word))
    }.keys.toList()
}

/**
 * Moves the first case-insensitive match to the end and keeps the others in order, so rejecting
 * "A" in [a,b,c] gives [b,c,a].
 */
fun demoteRejected(candidates: List<WordCandidate>, rejected: String?): List<WordCandidate> {
    if (rejected == null || candidates.size < 2) return candidates
    val i = candidates.indexOfFirst { it.word.equals(rejected, true) }
    if (i < 0) return candidates
    return candidates.toMutableList().apply { add(removeAt(i)) }
}

fun keepsAsWritten(reloadedWord: String?, tentativeWord: String): Boolean =
    reloadedWord != null && reloadedWord == tentativeWord

fun learnsOnCommit(word: String, reloadedFrom: String?): Boolean =
    reloadedFrom == null || !word.equals(reloadedFrom, true)

fun takesBackReopened(reopened: String?, committed: String): Boolean =
    reopened != null && committed.isNotEmpty() && !keepsReopened(reopened, committed)

fun keepsReopened(reopened: String?, committed: String): Boolean =
    reopened != null && committed.equals(reopened, true)

fun userDictDemoted(countBefore: Int, countAfter: Int): Boolean =
    countBefore >= 2 && countAfter < countBefore

/**
 * Only an upward crossing into 2 or more, for a word the trie lacks, needs a reload: 1→2 is true,
 * 2→3 is false.
 */
fun userDictNeedsReload(countBefore: Int, countAfter: Int, trieHasWord: Boolean): Boolean =
    !trieHasWord && countBefore < 2 && countAfter >= 2

/**
 * Returns -1 if the word still sits at the commit span and 0 if there is no trailing letter run.
 * If the run is a strict case-insensitive prefix of word, it returns the run's length, so "ab"
 * against "abc" gives 2; otherwise it returns null.
 */
fun backspaceLeft(before: CharSequence, word: String, maxTrailing: Int): Int? {
    if (commitSpan(before, word, maxTrailing) >= 0) return -1
    val run = trailingLetterRun(before)
    if (run.isEmpty()) return 0
    return if (run.length < word.length &&
        word.startsWith(run, ignoreCase = true)
    ) run.length else null
}

// Length from the end of `before` back to the start of `word`, skipping up to
// `maxTrailing` non-word characters after it; -1 when the word isn't there.
fun commitSpan(before: CharSequence, word: String, maxTrailing: Int): Int {
    if (word.isEmpty()) return -1
    var end = before.length
    // Steps back over at most maxTrailing characters that fail isWordChar before matching the
    // word.
    while (end > 0 && before.length - end < maxTrailing && !isWordChar(before[end - 1])) end--
    val start = end - word.length
    if (start < 0) return -1
    if (!before.subSequence(start, end).toString().equals(word, ignoreCase = true)) return -1
    return before.length - start
}

fun keptBarPickSpan(tailNow: CharSequence, tailAtClose: CharSequence, staleWord: String): Int {
    // The stale word is removed only if the tail has not changed since the bar closed and still
    // ends with that word, with case counted.
    if (tailNow.toString() != tailAtClose.toString()) return -1
    if (!tailAtClose.endsWith(staleWord)) return -1
    return staleWord.length
}

/**
 * Uses the same priority as retypeSpan: tentative text first, then a commit span, then the word
 * under the cursor.
 */
fun retypeSource(tentativeLength: Int, commitSpan: Int): String = when {
    tentativeLength > 0 -> "tentative"
    commitSpan >= 0 -> "commit"
    else -> "cursor"
}

fun retypeSpan(tentativeLength: Int, commitSpan: Int, wordUnderCursor: String): Int =
    if (tentativeLength > 0) tentativeLength
    else if (commitSpan >= 0) commitSpan else wordUnderCursor.length

fun blockDelete(
    source: BarAdjust.BlockSource,
    word: String,
    tentativeWord: String?,
    otherPending: Boolean,
    selected: Boolean,
    letterAfter: Boolean,
    committed: String?,
    committedSpan: Int,
    tailIsSpace: Boolean = true,
): BlockDelete = when {
    // A selection blocks any deletion. LIVE deletes only a matching tentative word, while CHIP or
    // NEWEST_RECENT deletes the committed word only when nothing is pending and no letter follows.
    selected -> BlockDelete.NONE
    source == BarAdjust.BlockSource.LIVE && tentativeWord != null &&
        tentativeWord.equals(word, true) -> BlockDelete.TENTATIVE
    (source == BarAdjust.BlockSource.CHIP || source == BarAdjust.BlockSource.NEWEST_RECENT) &&
        tentativeWord == null && !otherPending && !letterAfter &&
        committed != null && committed.equals(word, true) &&
        committedSpan > 0 && tailIsSpace -> BlockDelete.COMMIT
    else -> BlockDelete.NONE
}

/**
 * Words are lowercased before lookup, so entries in blocked must already be lowercase to match.
 */
fun notBlocked(words: List<String>, blocked: Set<String>): List<String> =
    if (blocked.isEmpty()) words else words.filter { it.lowercase() !in blocked }
