package com.talrotix.keyboard.ime

/** The newest committed words, oldest first, each with its readings and languages. */
class RecentWords(private val capacity: Int) {
    /** One committed word; [lessonLang] is the language its lesson was filed under, if any. */
    class Entry(
        val word: String,
        val alternatives: List<String>,
        val languages: Map<String, String>,
        val lessonLang: String?,
    )

    private val entries = ArrayList<Entry>()

    fun entries(): List<Entry> = entries.toList()

    fun onCommit(word: String, alternatives: List<String>, languages: Map<String, String>, lessonLang: String?) {
        entries.add(Entry(word, alternatives, languages, lessonLang))
        while (entries.size > capacity) entries.removeAt(0)
    }

    /** The entry [back] words before the newest became [word], filed under [lang]; the old
     *  spelling becomes one of its readings. */
    fun onReplaced(back: Int, word: String, lang: String) {
        val i = entries.size - 1 - back
        val old = entries.getOrNull(i) ?: return
        val readings = (listOf(old.word) + old.alternatives)
            .filter { !it.equals(word, ignoreCase = true) }.distinct()
        entries[i] = Entry(word, readings, old.languages + (word.lowercase() to lang), lang)
    }

    fun dropNewest() {
        if (entries.isNotEmpty()) entries.removeAt(entries.size - 1)
    }

    /** The language [word] was committed in, newest first; null when it is not here. */
    fun languageOf(word: String): String? {
        val e = entries.lastOrNull { it.word.equals(word, ignoreCase = true) } ?: return null
        return e.lessonLang ?: e.languages[word.lowercase()]
    }
}

/**
 * Where each of [words] (oldest first) sits in [before], newest first: the distance from the
 * end of [before] back to the word's start, skipping the [tentative] chars of the live word.
 * Stops at the first word not found where expected.
 */
fun alignRecent(before: String, tentative: Int, words: List<String>): List<Int> {
    val out = ArrayList<Int>()
    var end = before.length - tentative
    for (w in words.asReversed()) {
        // Only spaces and sentence marks may lie between a word and the next one.
        while (end > 0 && !before[end - 1].isLetterOrDigit() && before[end - 1] != '\'') end--
        val start = end - w.length
        if (start < 0 || !before.regionMatches(start, w, 0, w.length, ignoreCase = true)) break
        if (start > 0 && before[start - 1].isLetterOrDigit()) break
        out.add(before.length - start)
        end = start
    }
    return out
}

/** The text for the last [back] chars of [before]: [new] in place of the [oldLength]-char word
 *  there, then what followed it. */
fun recentRewrite(before: String, back: Int, oldLength: Int, new: String): String {
    val start = before.length - back
    return new + before.substring(minOf(before.length, start + oldLength))
}

/** [reading] cased like the word as [written]. */
fun matchCase(written: String, reading: String): String = when {
    written.length > 1 && written.none { it.isLowerCase() } && written.any { it.isUpperCase() } ->
        reading.uppercase()
    written.firstOrNull()?.isUpperCase() == true -> reading.replaceFirstChar { it.uppercaseChar() }
    else -> reading
}

/** The [alternatives] recorded in the same language as [word]; an unrecorded one counts as [active]. */
fun sameLanguage(
    alternatives: List<String>, languages: Map<String, String>, word: String, active: String,
): List<String> {
    val lang = languages[word.lowercase()] ?: active
    return alternatives.filter { (languages[it.lowercase()] ?: active) == lang }
}

/** The language the old spelling of [old] is unlearned from: the one its lesson was filed under. */
fun swapTakeBackLanguage(old: RecentWords.Entry, detected: String): String =
    old.lessonLang ?: old.languages[old.word.lowercase()] ?: detected

/** The pair counts that move when [old] becomes [new] between [before] and [after]. */
fun recentPairMoves(before: String?, old: String, new: String, after: String?): List<PairMove> = buildList {
    val o = old.lowercase()
    val n = new.lowercase()
    if (o == n) return@buildList
    if (before != null) {
        add(PairMove(before.lowercase(), o, -1))
        add(PairMove(before.lowercase(), n, 1))
    }
    if (after != null) {
        add(PairMove(o, after.lowercase(), -1))
        add(PairMove(n, after.lowercase(), 1))
    }
}

/** Taken-back pairs are unlearned where the old word was filed, new ones learned where the pick is. */
fun pairMoveLanguage(move: PairMove, takeBack: String, picked: String): String =
    if (move.delta < 0) takeBack else picked
