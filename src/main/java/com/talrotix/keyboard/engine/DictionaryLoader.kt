package com.talrotix.keyboard.engine

import java.io.Reader
import kotlin.math.ln
import kotlin.math.roundToInt

/**
 * Reads the plain-text word lists: one word a line, most frequent first, optionally followed by
 * whitespace and a count. Lines without a count get one from their rank (Zipf). Empty lines and
 * lines starting with `#` are skipped.
 */
object DictionaryLoader {
    /** A learned capitalisation of a word and the votes behind it. */
    data class LearnedCase(val display: String, val votes: Int)

    fun load(
        reader: Reader,
        merge: List<Pair<String, Int>>,
        blocked: Set<String>,
        swaps: Map<String, String>,
        alphabet: Alphabet,
        cases: Map<String, LearnedCase>,
    ): LoadedDictionary {
        val spellings = ArrayList<Pair<String, Double>>()
        reader.forEachLine { line ->
            val t = line.trim()
            if (t.isEmpty() || t.startsWith("#")) return@forEachLine
            val parts = t.split(' ', '\t').filter { it.isNotEmpty() }
            val count = parts.getOrNull(1)?.toDoubleOrNull() ?: (1e6 / (spellings.size + 1))
            spellings += parts[0] to count
        }
        val top = ln((spellings.maxOfOrNull { it.second } ?: 1.0) + 1.0)
        val entries = ArrayList<Triple<String, Int, Boolean>>()
        val seen = HashMap<String, Int>()
        val forms = HashMap<String, String>()
        fun add(spelling: String, freq: Int, listed: Boolean) {
            val lower = spelling.lowercase()
            val key = AccentFolder.fold(lower)
            if (lower in blocked || key in blocked || key in seen || alphabet.encode(key) == null) return
            seen[key] = entries.size
            entries += Triple(key, freq, listed)
            if (spelling != key) forms[key] = spelling
        }
        for ((word, count) in spellings) {
            val spelling = swaps[word.lowercase()] ?: word
            add(spelling, (255 * ln(count + 1.0) / top).roundToInt().coerceIn(1, 255), true)
        }
        for ((word, count) in merge) add(word, (90 + 10 * count).coerceAtMost(200), false)
        return LoadedDictionary(Trie.build(alphabet, entries), forms, cases)
    }

    /** Lines `prev next count`, resolved against [trie]; unknown words are skipped. */
    internal fun loadBigrams(reader: Reader, trie: Trie): BigramTable {
        val entries = ArrayList<Triple<Int, Int, Long>>()
        reader.forEachLine { line ->
            val p = line.trim().split(' ', '\t').filter { it.isNotEmpty() }
            if (p.size < 3) return@forEachLine
            val a = trie.idOf(AccentFolder.fold(p[0].lowercase()))
            val b = trie.idOf(AccentFolder.fold(p[1].lowercase()))
            val n = p[2].toLongOrNull() ?: return@forEachLine
            if (a >= 0 && b >= 0) entries += Triple(a, b, n)
        }
        return BigramTable.build(entries)
    }

    /** Lines `listed replacement` (American then British spelling). */
    fun loadSpellingSwaps(reader: Reader): Map<String, String> {
        val out = HashMap<String, String>()
        reader.forEachLine { line ->
            val p = line.trim().split(' ', '\t').filter { it.isNotEmpty() }
            if (p.size >= 2 && !p[0].startsWith("#")) out[p[0].lowercase()] = p[1]
        }
        return out
    }

    /** The user words counted often enough to join the dictionary. */
    fun userWordsForMerge(rows: List<Pair<String, Int>>): List<Pair<String, Int>> =
        rows.filter { it.second >= TalrotixConstants.MERGE_COUNT }

    /** (word, display, votes) rows with a display, keyed by word. */
    fun learnedCases(rows: List<Triple<String, String?, Int>>): Map<String, LearnedCase> {
        val out = HashMap<String, LearnedCase>()
        for ((word, display, votes) in rows) if (display != null) out[word] = LearnedCase(display, votes)
        return out
    }
}
