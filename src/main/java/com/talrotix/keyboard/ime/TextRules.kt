package com.talrotix.keyboard.ime

/** Pure rules over the text around the cursor.
 *
 *  Characters that may sit inside a word without ending it. */
const val WORD_JOINERS = "_-'’./\\@:"

/** opening quotes and brackets a word may be wrapped in */
const val WORD_OPENERS = "([{\"«“‘"

/** how many characters around the cursor a word step looks at */
const val WORD_STEP_LOOK_CHARS = 16

/** the word-step direction given the text around the cursor: reversed when the nearest strongly
 *  directional character is right-to-left, unchanged when it is left-to-right or none is found.
 *
 *  Scans each way alternately, so the nearer character decides.
 *  @param direction the written step
 *  @param before what lies behind the cursor
 *  @param after what lies ahead of it */
fun wordStepDirection(direction: Int, before: CharSequence, after: CharSequence): Int {
    var l = before.length - 1
    var r = 0
    while (l >= 0 || r < after.length) {
        if (l >= 0) {
            // The side behind the cursor is checked first, so at equal distance the character
            // behind decides.
            rightToLeft(before[l])?.let { return if (it) -direction else direction }
            l--
        }
        if (r < after.length) {
            rightToLeft(after[r])?.let { return if (it) -direction else direction }
            r++
        }
    }
    return direction
}

/** a character's strong direction: true for right-to-left, false for left-to-right, null otherwise */
private fun rightToLeft(c: Char): Boolean? = when (Character.getDirectionality(c)) {
    // Weak, neutral and embedding classes yield null, so digits, spaces and punctuation are passed
    // over.
    Character.DIRECTIONALITY_RIGHT_TO_LEFT,
    Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC -> true
    Character.DIRECTIONALITY_LEFT_TO_RIGHT -> false
    else -> null
}

/** the run of word characters ending at [end]
 *  @param before what lies behind the cursor
 *  @param end where the run ends in it, clamped to its bounds */
fun trailingLetterRun(before: CharSequence, end: Int = before.length): String {
    // An end outside the text is clamped rather than thrown on: a negative end gives an empty run.
    val e = end.coerceIn(0, before.length)
    var start = e
    while (start > 0 && isWordChar(before[start - 1])) start--
    return before.subSequence(start, e).toString()
}

/**
 * Only letters and the straight apostrophe count, so in "e-mail" the run ending at the cursor is
 * "mail".
 */
fun isWordChar(c: Char): Boolean = c.isLetter() || c == '\''

/** the whole line the selection lies on, or null when the selection spans lines or a side was
 *  read up to [read] characters without reaching a line break, so the line may be cut off. */
fun lineAroundCursor(
    before: CharSequence,
    selected: CharSequence,
    after: CharSequence,
    read: Int,
): String? {
    if (selected.contains('\n')) return null
    // lastIndexOf gives -1 when there is no break, so the line then starts at index 0.
    val start = before.lastIndexOf('\n') + 1
    // No break was found and this side filled the whole read, so the line may run on beyond it.
    if (start == 0 && before.length >= read) return null
    val end = after.indexOf('\n')
    if (end < 0 && after.length >= read) return null
    return before.subSequence(start, before.length).toString() +
        selected.toString() +
        (if (end < 0) after else after.subSequence(0, end)).toString()
}

/** the cut over the line around the cursor, together with one adjoining line break: the one after
 *  the line when [newlineAfter] is set or the line has no break before it, else the one before it.
 *  Null when there is no whole line or the cut would be empty.
 *
 *  @param before what lies behind the cursor
 *  @param selected the selected text
 *  @param after what lies ahead of it */
fun lineCut(
    before: CharSequence,
    selected: CharSequence,
    after: CharSequence,
    read: Int,
    newlineAfter: Boolean,
): LineCut? {
    // Only the null test is used, so this shares lineAroundCursor's cut-off rules.
    if (lineAroundCursor(before, selected, after, read) == null) return null
    val start = before.lastIndexOf('\n') + 1
    val nl = after.indexOf('\n')
    // where the line ends ahead of the cursor, before a "\r\n" if it has one
    val end = when {
        // nl > 0 keeps nl - 1 in bounds, and a "\r" there belongs to the break, not the line.
        nl > 0 && after[nl - 1] == '\r' -> nl - 1
        nl < 0 -> after.length
        else -> nl
    }
    // the length of the break before the line: none, "\n" or "\r\n"
    val lead = when {
        start == 0 -> 0
        // start > 1 keeps start - 2 in bounds, because start - 1 is the '\n' itself.
        start > 1 && before[start - 2] == '\r' -> 2
        else -> 1
    }
    // trail is 2 for "\r\n", 1 for "\n" and 0 when no break lies ahead.
    val trail = if (nl < 0) 0 else nl + 1 - end
    // only one of the two breaks is taken
    val takeTrail = trail > 0 && (newlineAfter || lead == 0)
    val takeLead = lead > 0 && !takeTrail
    // For example, with before "ab\ncd", after "ef\ngh" and newlineAfter unset, back is 3, ahead
    // is 2 and the text is "\ncdef".
    val back = before.length - start + if (takeLead) lead else 0
    val ahead = end + if (takeTrail) trail else 0
    // This happens only for an empty line with no break on either side.
    if (selected.length + back + ahead == 0) return null
    val text = before.subSequence(before.length - back, before.length).toString() +
        selected.toString() +
        after.subSequence(0, ahead).toString()
    return LineCut(back, ahead, text)
}

/** widens [cut] by one more line break on the side it already took one from, when that side has
 *  a second break right next to it.
 *  @return the widened cut, or null when there is no such second break */
fun widenedAcrossBreak(
    before: CharSequence,
    selected: CharSequence,
    after: CharSequence,
    cut: LineCut,
): LineCut? {
    val back: Int
    val ahead: Int
    // The cut ending in '\n' ahead means it took its trailing break, including the "\r\n" case.
    if (cut.ahead > 0 && after[cut.ahead - 1] == '\n') {
        // the cut ends with a break ahead of the cursor: take the next one if it follows directly
        if (cut.ahead >= after.length || after[cut.ahead] != '\n') return null
        back = cut.back
        ahead = cut.ahead + 1
    } else {
        // the cut starts with a break behind the cursor: take the one before it if it is directly there
        if (cut.back <= 0 || before[before.length - cut.back] != '\n' ||
            cut.back >= before.length || before[before.length - cut.back - 1] != '\n'
        ) return null
        back = cut.back + 1
        ahead = cut.ahead
    }
    val text = before.subSequence(before.length - back, before.length).toString() +
        selected.toString() +
        after.subSequence(0, ahead).toString()
    return LineCut(back, ahead, text)
}

/** whether the cursor has word characters on both sides of it. */
fun cursorInsideWord(before: CharSequence, after: CharSequence): Boolean =
    before.isNotEmpty() && isWordChar(before[before.length - 1]) &&
        after.isNotEmpty() && isWordChar(after[0])

/** the word around the cursor, when the cursor stands inside it: its half behind the cursor and
 *  its half ahead, or null when either half is empty or the word is longer than [maxLen]. */
fun wordAroundCursor(before: CharSequence, after: CharSequence, maxLen: Int): WordAround? {
    val begun = trailingLetterRun(before)
    // indexOfFirst gives -1 when everything ahead is word characters, so all of [after] is taken.
    val front = after.indexOfFirst { !isWordChar(it) }.let { if (it < 0) after.length else it }
    val total = after.subSequence(0, front).toString()
    // For example, "wo|rd" with maxLen 4 gives halves "wo" and "rd", and 4 is allowed.
    if (begun.isEmpty() || total.isEmpty() || begun.length + total.length > maxLen) return null
    return WordAround(begun, total)
}

private const val SENTENCE_TERMINATORS = ".!?…"

/** marks that may follow a sentence's terminator */
const val SENTENCE_CLOSERS = ")]}\"'»”’"

/** inverted marks that open a Spanish sentence */
const val SENTENCE_OPENERS = "¿¡"

/** whether the text after [before] starts a new sentence: at the start of the text, after a line
 *  break, after an opening mark, or after a terminator (with any closing marks and spaces), except
 *  for a single period that looks like part of an abbreviation. */
fun startsNewSentence(before: CharSequence): Boolean {
    var end = before.length
    // Trailing spaces and tabs are skipped, and trailed records whether there were any.
    while (end > 0 && (before[end - 1] == ' ' || before[end - 1] == '\t')) end--
    val trailed = end < before.length
    // Empty or blank-only text counts as a sentence start.
    if (end == 0) return true
    if (before[end - 1] == '\n') return true
    // Closers are skipped first, so "done.)" still ends a sentence, and closers alone count as a
    // start.
    while (end > 0 && SENTENCE_CLOSERS.indexOf(before[end - 1]) >= 0) end--
    if (end == 0) return true
    val last = before[end - 1]
    if (last in SENTENCE_OPENERS) return true
    if (last !in SENTENCE_TERMINATORS) return false
    // a run of several terminators ("...", "?!") always ends a sentence
    var first = end
    while (first > 0 && before[first - 1] in SENTENCE_TERMINATORS) first--
    if (end - first > 1) return true
    // A lone '!', '?' or '…' always ends a sentence; only a single period is checked further.
    if (last != '.') return true
    // a period right after a lone letter, with no space typed yet, reads as an initial
    if (!trailed && first >= 1 && before[first - 1].isLetter() &&
        (first == 1 || before[first - 2].isWhitespace())
    ) return false
    // a word holding another period before this one reads as an abbreviation
    while (first > 0) {
        val c = before[first - 1]
        // Reaching a space first means the word has no earlier period, so "the end." ends a
        // sentence but "the e.g." does not.
        if (c == ' ' || c == '\t' || c == '\n') return true
        if (c == '.') return false
        first--
    }
    // The word runs to the start of the text with no other period in it.
    return true
}
