/*
 * Ranks catalog entries against a typed query: the query is lowercased, accent-folded and split
 * into terms, then each language row's words for an entry are scored term by term. An entry counts
 * only when every term matches within one row. Its rank is the best row's score, with ties going
 * to the shorter name. Hits are then ordered by score, past uses, name length and catalog
 * position.
 */
package com.talrotix.keyboard.ui

import com.talrotix.keyboard.engine.AccentFolder

/** Ranked search over the emoji catalog. All matching is [AccentFolder]-folded and lowercased, so a
 *  query matches however the words are accented or cased. */
object EmojiSearch {
    /**
     * Weights for a prefix match; a whole-word match adds 3, giving 6, 5 and 4, so a whole word in
     * any field beats a prefix in the hand-picked words.
     */
    private const val HAND = 3
    private const val NAME = 2
    private const val OTHER = 1

    const val RESULTS = 24

    private val SPLIT = "[\\s\\p{Punct}\\p{IsPunctuation}]+".toRegex()

    /** The folded, lowercased pieces of [query], empty when blank. */
    fun words(query: String): List<String> =
        AccentFolder.fold(query.lowercase()).split(SPLIT).filter(String::isNotEmpty)

    /**
     * The entries [query] matches, best first, or an empty list when it is blank.
     *
     * Every word must match one of the entry's words in one of its languages, so a query works
     * across languages and extra words narrow rather than widen. A whole word outranks a prefix,
     * and a hand-picked word outranks a name, which outranks any other word.
     */
    fun rank(
        query: String,
        entries: List<EmojiCatalog.Entry>,
        words: List<List<EmojiCatalog.Words>>,
        uses: Map<String, Int> = emptyMap(),
        limit: Int = RESULTS,
        shown: (EmojiCatalog.Entry) -> String = { it.ch },
    ): List<EmojiCatalog.Entry> {
        val terms = words(query)
        if (terms.isEmpty()) return emptyList()

        class Hit(
            val entry: EmojiCatalog.Entry,
            val score: Int,
            val nameSize: Int,
        ) {
            // What was chosen, however it is drawn: uses of the plain emoji plus, when it
            // differs, uses of the form shown.
            val used = (uses[entry.ch] ?: 0) +
                shown(entry).let { if (it == entry.ch) 0 else uses[it] ?: 0 }
        }

        val best = ArrayList<Hit>()
        entries.mapNotNullTo(best) { entry ->
            var score = 0
            var closest = Int.MAX_VALUE
            for (row in words) {
                val w = row.getOrNull(entry.index) ?: continue
                // Zero unless every term matches within this one row.
                val s = score(terms, w)
                // A tie on score goes to the tighter name: "mario" beats "super mario party mario".
                if (s > score || s == score && s > 0 && w.name.size < closest) {
                    score = s
                    closest = w.name.size
                }
            }
            if (score > 0) Hit(entry, score, closest) else null
        }

        // Equal scores fall back to past uses, then shorter names, then catalog index, so the
        // order is fully determined.
        best.sortWith(compareByDescending<Hit> { it.score }
            .thenByDescending { it.used }
            .thenBy { it.nameSize }
            .thenBy { it.entry.index })
        return best.take(limit).map { it.entry }
    }

    /** Sum of per-word tiers when every word matches somewhere, or 0 when one of them does not. */
    private fun score(query: List<String>, w: EmojiCatalog.Words): Int {
        var total = 0
        for (q in query) {
            val best = maxOf(tier(q, w.hand, HAND), tier(q, w.name, NAME), tier(q, w.other, OTHER))
            // One unmatched term rejects the entry, however well the other terms match.
            if (best == 0) return 0
            total += best
        }
        return total
    }

    /** The best tier a field's words reach for [q], 0 when none of them start with it. */
    private fun tier(q: String, list: List<String>, field: Int): Int {
        var best = 0
        for (v in list) {
            // An exact word returns at once, since no other word in the field can score higher; a
            // prefix only sets the lower tier. Example: "cat" against name ["caterpillar", "cat"]
            // gives 5.
            if (v == q) return field + 3
            if (v.startsWith(q)) best = field
        }
        return best
    }
}
