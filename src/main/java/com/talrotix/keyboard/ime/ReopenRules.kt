package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.AccentFolder
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.keys.ShiftState

/*
 * Decides WHEN reopening a word is legal and turns it into the taps to run.
 * Pure functions over text, geometry and callbacks.
 */

/**
 * The candidate list for a mid-word reopen: the word at the cursor, the
 * committed word and its alternatives, then the decoded words, each spelling
 * only once regardless of case. Without a record or an offer, [decoded] as is.
 */
fun midWordWords(decoded: List<String>, history: CommitHistory.Record?, offer: WordAround?): List<String> {
    if (history == null || offer == null) return decoded
    val out = ArrayList<String>()
    // The first spelling seen wins; later case variants are dropped.
    fun add(s: String) {
        if (out.none { it.equals(s, ignoreCase = true) }) out.add(s)
    }
    add(offer.head + offer.tail)
    add(history.word)
    for (s in history.alternatives) add(s)
    for (s in decoded) add(s)
    return out
}

/**
 * The word standing before [head] in [before], lowercased, skipping any
 * non-word characters between them; null when there is none.
 */
fun wordBefore(before: CharSequence, head: String): String? {
    var end = before.length - head.length
    while (end > 0 && !isWordChar(before[end - 1])) end--
    var start = end
    while (start > 0 && isWordChar(before[start - 1])) start--
    if (start >= end) return null
    return before.subSequence(start, end).toString().lowercase().trimEnd().ifEmpty { null }
}

/** Case of a reopened word, so the retyped taps spell it the way it was. */
fun shiftOf(word: String): ShiftState.State = when {
    word.length > 1 && word.all { it.isUpperCase() } -> ShiftState.State.CAPS_LOCK
    word.firstOrNull()?.isUpperCase() == true -> ShiftState.State.SHIFT
    else -> ShiftState.State.NONE
}

/**
 * The word's letters as taps for the soft keyboard, or null when the engine's
 * alphabet can't carry them.
 *
 * Two doors shut here:
 * • a letter the alphabet doesn't have (São, Tiếng, Отпуск);
 * • a letter with no key on the keyboard.
 * Apostrophes are skipped; an empty result is null.
 */
fun tapAnchors(word: String, g: KeyboardGeometry, beforeTime: Long): List<InputToken>? {
    val alphabet = g.alphabet
    val codes = alphabet.encode(AccentFolder.fold(word.lowercase())) ?: return null
    val out = ArrayList<InputToken>(codes.size)
    val start = reloadAnchorBase(beforeTime, codes.size)
    codes.forEachIndexed { i, code ->
        if (code == alphabet.apostrophe) return@forEachIndexed
        if (!g.hasKey(code)) return null
        out += TapToken(
            StreamId.LEFT, code, g.centerX(code), g.centerY(code), false,
            // increasing, one tick slice per letter.
            start + i, start + i + 1,
        )
    }
    return if (out.isEmpty()) null else out
}

/**
 * Taps for the accented letters of [text], stamped from [now] on, or null when
 * there are none or one of them has no key.
 */
fun accentTaps(text: String, g: KeyboardGeometry, now: Long): List<TapToken>? {
    val codes = AccentFolder.accentedLetterCodes(text, g.alphabet) ?: return null
    if (codes.any { !g.hasKey(it) }) return null
    return codes.mapIndexed { i, code ->
        TapToken(StreamId.LEFT, code, g.centerX(code), g.centerY(code), false, now + i, now + i + 1)
    }
}

/**
 * Is the word at the cursor still the one offered: the piece [midWordPiece]
 * takes from the word around the cursor must equal [offer].
 */
fun midWordStillThere(
    before: CharSequence,
    after: CharSequence,
    offer: WordAround,
    isWord: (String) -> Boolean,
    joins: (String) -> Boolean = { false },
): Boolean =
    wordAroundCursor(before, after, 40)?.let { midWordPiece(it, isWord, joins) } == offer

/**
 * The piece of a reload run that is testable whole. A run with an apostrophe
 * that is not itself a word is cut after its last separating apostrophe:
 * a typographic apostrophe always separates, a plain one only when the text
 * before it does not join on.
 */
fun reloadFragment(run: String, isWord: (String) -> Boolean, joins: (String) -> Boolean): String {
    if (run.any { it == '\'' || it == '\u2019' } && !isWord(run)) {
        var start = 0
        for (i in run.indices) when (run[i]) {
            '\u2019' -> start = i + 1
            // a whole word that itself joins on (qu'il) keeps the compound.
            '\'' -> if (!joins(run.substring(start, i))) start = i + 1
        }
        return run.substring(start)
    }
    return run
}

/** [reloadFragment] for callers with no joining rule. */
fun reloadFragment(run: String, isWord: (String) -> Boolean): String =
    reloadFragment(run, isWord) { false }

/**
 * The run of word characters ending at the cursor. A typographic apostrophe
 * between two letters counts as part of the run.
 */
fun reloadRun(before: CharSequence): String {
    var i = before.length
    while (i > 0) {
        val isApo = before[i - 1] == '\u2019' && i >= 2 && i < before.length &&
            before[i - 2].isLetter() && before[i].isLetter()
        if (isWordChar(before[i - 1]) || isApo) i-- else break
    }
    return before.subSequence(i, before.length).toString()
}

/**
 * The part of [word] that [reloadFragment] keeps, cut from its head; null when
 * the cut takes the whole head.
 */
fun midWordPiece(word: WordAround, isWord: (String) -> Boolean, joins: (String) -> Boolean): WordAround? {
    val whole = (word.head + word.tail).trimEnd()
    val piece = reloadFragment(whole, isWord, joins)
    // nothing was cut: the word stands as it is.
    if (piece.length == whole.length) return word
    // the cut falls in the head; drop that many characters from it.
    val cut = whole.length - piece.length
    if (word.head.length <= cut) return null
    return WordAround(word.head.substring(cut), word.tail)
}

/** [midWordPiece] for callers with no joining rule. */
fun midWordPiece(word: WordAround, isWord: (String) -> Boolean): WordAround? =
    midWordPiece(word, isWord) { false }

/**
 * First timestamp for a reopened word's taps: far enough before [before] that
 * each of its [count] keys gets its own [base, base+1) tick slice.
 */
fun reloadAnchorBase(before: Long, count: Int): Long =
    before - count - 1L

/** Is the cursor a bare caret, past the start of the text, with no selection. */
fun reopensWordUnderCursor(selectionLength: Int, selStart: Int, selEnd: Int): Boolean =
    selectionLength == 0 && selStart == selEnd && selStart > 0
