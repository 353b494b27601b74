package com.talrotix.keyboard.ime

/**
 * Rules deciding **when** an automatic space is added after a commit, and when such a space is
 * retracted again.
 */

/** Minimum stale timeout in milliseconds, whatever the swipe delay setting. */
const val STALE_TIMEOUT_FLOOR_MS = 200L

/**
 * Whether tapping this prediction should add an automatic trailing space. Never with a swipe
 * token, in an address field, or when the commit carries no token. A literal joined onto what
 * precedes gets one when the joined token is a word, or when it is joined by an apostrophe and
 * [literal] is a word of at least two characters. Otherwise a one-character literal gets one only
 * as a standalone letter, and a longer one only when it is a word.
 */
fun autospacesTappedWord(
    enabled: Boolean,
    hasSwipeToken: Boolean,
    literal: String,
    literalIsWord: Boolean,
    literalIsStandaloneLetter: Boolean,
    addressField: Boolean,
    joinedToWhatPrecedes: Boolean,
    joinedTokenIsWord: Boolean,
    joinedByApostrophe: Boolean,
    carriesNoToken: Boolean,
): Boolean = when {
    // These gates come first, so a swipe token, an address field or a token-less commit refuses
    // the space even when the joined or literal checks below would grant it.
    !enabled || hasSwipeToken || addressField || carriesNoToken -> false
    // A joined pick is settled here alone; the one-character standalone-letter rule below never
    // applies to it.
    joinedToWhatPrecedes -> joinedTokenIsWord ||
        joinedByApostrophe && literal.length >= 2 && literalIsWord
    literal.length == 1 -> literalIsStandaloneLetter
    else -> literal.length >= 2 && literalIsWord
}

/** Whether the text before the cursor ends in an apostrophe (ASCII or typographic). */
fun joinedByApostrophe(before: CharSequence): Boolean =
    before.isNotEmpty() && (before[before.length - 1] == '\'' || before[before.length - 1] == '\u2019')

/** Whether a swiped word gets a trailing space: only with a swipe token, outside address fields,
 * and when the commit carries a token. */
fun autospacesSwipedWord(hasSwipeToken: Boolean, addressField: Boolean, carriesNoToken: Boolean): Boolean =
    hasSwipeToken && !addressField && !carriesNoToken

/** Whether accepting a suggestion grants the follow-up space at all: address fields deny it. */
fun spacesAfterPick(addressField: Boolean): Boolean = !addressField

/** The part of [word] after its last apostrophe (ASCII or typographic), or empty when it has
 * none. */
fun tailAfterLastApostrophe(word: String): String {
    // The later of the two apostrophe kinds wins, and both lookups give -1 when absent. For
    // example, "l'oo" gives "oo", "l’oo" gives "oo", and "loo" gives "".
    val j = maxOf(word.lastIndexOf('\''), word.lastIndexOf('\u2019'))
    return if (j < 0) "" else word.substring(j + 1)
}

/** The token before the cursor made of letters, digits and in-word marks — the characters a
 * *joined* suggestion lands over (`ap` + `apparently` ⇒ `ap`). Empty unless it holds a letter. */
fun joinedTokenForAutospace(before: CharSequence): String {
    // Scans back from the cursor over letters, digits and in-word marks, stopping at the first
    // other character. In "see ap", it stops at the space and gives "ap".
    var i = before.length
    while (i > 0) {
        val c = before[i - 1]
        if (c.isLetterOrDigit() || c in "_-'\u2019./\\@:") i-- else break
    }
    val token = before.subSequence(i, before.length).toString()
    // A run without any letter, such as "3.14" or "@:", yields "", so bare numbers or marks never
    // count as a joined token.
    return if (token.any(Char::isLetter)) token else ""
}

/** Whether a pick at the cursor would land welded to the token before it (`chien-loup` onto
 * `chien-`, `oo` onto `l'`). Whitespace, inverted marks and the opening brackets and quotes don't
 * join; letters, digits and the in-word marks do. */
fun joinsPrecedingToken(before: CharSequence): Boolean {
    if (before.isEmpty()) return false
    val c = before[before.length - 1]
    return !c.isWhitespace() && c !in "\u00bf\u00a1" &&
        c !in "([{\"\u00ab\u201c\u2018" && (c.isLetterOrDigit() || c in "_-'\u2019./\\@:")
}

/** Whether the autospace may be retracted: true when [retractRefusal] finds no reason to
 * refuse. */
fun retractsAutospace(
    fromTappedWord: Boolean, tentativeLength: Int, elapsedMs: Long, windowMs: Long,
    fusedIsPrefix: Boolean, swipeStartedFirst: Boolean = false,
): Boolean = retractRefusal(
    fromTappedWord, tentativeLength, elapsedMs, windowMs, fusedIsPrefix, swipeStartedFirst,
) == null

/** As [retractsAutospace], naming the refusal gate instead: null grants the retraction, a token
 * refuses it — not from a tapped word, a tentative word pending, the window elapsed, the typed key
 * not fusing into a prefix ([shifted] tells a held Shift apart), or the swipe starting first. */
fun retractRefusal(
    fromTappedWord: Boolean, tentativeLength: Int, elapsedMs: Long, windowMs: Long,
    fusedIsPrefix: Boolean, swipeStartedFirst: Boolean = false, shifted: Boolean = false,
): String? = when {
    // The order fixes which token is reported when several reasons hold. A late tap with a
    // tentative word pending reports "word", not "late".
    !fromTappedWord -> "space"
    tentativeLength != 0 -> "word"
    // Elapsed time equal to the window still passes; only strictly later refuses.
    elapsedMs > windowMs -> "late"
    !fusedIsPrefix -> if (shifted) "shift" else "prefix"
    swipeStartedFirst -> "held"
    else -> null
}

/** Whether [displays] contain [base] (ignoring case) followed directly by the upper-case
 * [capital] as a CamelCase prefix (`AirF` + `r` ⇒ `AirFrance`). */
fun learnedCamelPrefix(base: String, capital: Char, displays: Iterable<String>): Boolean =
    base.isNotEmpty() && capital.isUpperCase() && displays.any {
        // The length check guarantees index base.length exists. With base "air" and capital 'F',
        // "AirFrance" matches: "Air" equals ignoring case, then 'F'.
        it.length > base.length && it.regionMatches(0, base, 0, base.length, ignoreCase = true) &&
            it[base.length] == capital
    }

/** Retraction window after a Shift press, never shorter than [floorMs]. */
fun shiftRetractMs(windowMs: Long, floorMs: Long = 1500L): Long = maxOf(windowMs, floorMs)

/** Time counted against the retraction window: up to the Shift press when there was one
 * ([shiftAt] not negative), otherwise up to [now]. */
fun retractClockMs(now: Long, autospaceAt: Long, shiftAt: Long): Long =
    if (shiftAt >= 0L) maxOf(0L, shiftAt - autospaceAt) else now - autospaceAt

/** The letters just before a trailing space, or empty when the text doesn't end in a space. */
fun wordBeforeAutospace(before: CharSequence): String {
    if (before.isEmpty() || before[before.length - 1] != ' ') return ""
    return trailingLetterRun(before, before.length - 1)
}

/** Autospace delay after a single letter, never shorter than [floorMs]. */
fun singleLetterDelayMs(tapDelayMs: Long, floorMs: Long): Long = maxOf(tapDelayMs, floorMs)

/** Stale timeout (ms): twice the swipe-delay setting, at least [STALE_TIMEOUT_FLOOR_MS]. */
fun staleTimeoutMs(swipeDelayMs: Long): Long = maxOf(2 * swipeDelayMs, STALE_TIMEOUT_FLOOR_MS)

/** Autospace wait (ms): [delay] less the time passed since [liftAt], clamped to `0..delay`; the
 * full [delay] when the lift time is unknown or lies in the future. */
fun autospaceWait(delay: Long, liftAt: Long, now: Long): Long =
    if (liftAt < 0 || liftAt > now) delay else (delay - (now - liftAt)).coerceIn(0L, delay)

/** True when the committed [text] is a single mark from [hugging]: a mark that closes the word
 * before it. */
fun hugsPreviousWord(text: String, hugging: String = ".,!?;:)]}\u00bb\u2026"): Boolean =
    text.length == 1 && text[0] in hugging

/** Whether a space must follow the just-committed [mark]: only when [on] and [owned], when the
 * mark hugs the previous word, when the text after the cursor doesn't already start with
 * whitespace, and when [autospaceWanted] agrees. */
fun spaceFollowsMark(
    on: Boolean, owned: Boolean, mark: String, after: CharSequence?,
    hugging: String = ".,!?;:)]}\u00bb\u2026",
): Boolean = on && owned && hugsPreviousWord(mark, hugging) &&
    (after == null || after.isEmpty() || !after[0].isWhitespace()) &&
    autospaceWanted(on, after, hugging)

/** How many before-characters one Backspace press deletes: a run of two or more trailing spaces
 * loses all but one of them, otherwise a single character goes. */
fun backspaceSpan(before: CharSequence): Int {
    var run = 0
    // Counts trailing spaces. "a   " has a run of 3 and deletes 2, leaving one. "a " or "" has a
    // run under 2 and deletes 1.
    while (run < before.length && before[before.length - 1 - run] == ' ') run++
    return if (run >= 2) run - 1 else 1
}

/**
 * The verdict a space-key tap earns. Without a trailing space, or after a swallowed sentence end,
 * the space is written. After a swallow, a double space may end the sentence, otherwise the space
 * is written. A keyboard space is swallowed; otherwise a double space may end the sentence, and the
 * rest is swallowed.
 */
fun tidySpaceTap(
    before: CharSequence, doubleSpacePeriod: Boolean, keyboardSpace: Boolean, swallowed: SpaceTap?,
): SpaceTap = when {
    before.isEmpty() || before[before.length - 1] != ' ' -> SpaceTap.WRITE  // no trailing space
    // Checks of the previous swallowed verdict come before keyboardSpace, so the tap after a
    // swallow or sentence end is never swallowed again.
    swallowed == SpaceTap.SENTENCE_END -> SpaceTap.WRITE
    swallowed == SpaceTap.SWALLOW ->
        if (doubleSpacePeriod && doubleSpaceEndsSentence(before)) SpaceTap.SENTENCE_END else SpaceTap.WRITE
    // A keyboard space is swallowed before the double-space check, so it never ends a sentence
    // here.
    keyboardSpace -> SpaceTap.SWALLOW
    doubleSpacePeriod && doubleSpaceEndsSentence(before) -> SpaceTap.SENTENCE_END
    else -> SpaceTap.SWALLOW
}

/** Whether autospace belongs at the caret given the text [after] it: not before closing brackets
 * or quotes or a [hugging] mark, nor before a space that is followed by more text. Always wanted
 * when not [tidy] or when nothing follows. */
fun autospaceWanted(
    tidy: Boolean, after: CharSequence?, hugging: String = ".,!?;:)]}\u00bb\u2026",
): Boolean {
    if (!tidy) return true
    if (after == null || after.isEmpty()) return true
    val c = after[0]
    // Both apostrophe kinds also block, since they can close a quote.
    if (c in ")]}\"'\u00bb\u201d\u2019" || c in hugging) return false
    // A lone space, or a space followed by more whitespace, still wants autospace. " x" refuses
    // it, while " " and "  " grant it.
    if (c == ' ' || c == '\t') return after.length < 2 || after[1].isWhitespace()
    return true
}

/** Whether the text ends in a single space after a letter or digit, so a second space may end
 * the sentence. */
fun doubleSpaceEndsSentence(before: CharSequence): Boolean =
    before.length >= 2 && before[before.length - 1] == ' '
            && before[before.length - 2].isLetterOrDigit()
