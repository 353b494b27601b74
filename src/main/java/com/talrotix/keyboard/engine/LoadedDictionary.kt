package com.talrotix.keyboard.engine

/**
 * One language's loaded dictionary: the [trie] of folded lower-case spellings, the display
 * [forms] that differ from them (accents, capitals) and the [learned] cases it was loaded with.
 */
class LoadedDictionary internal constructor(
    internal val trie: Trie,
    val forms: Map<String, String>,
    val learned: Map<String, DictionaryLoader.LearnedCase>,
)

/**
 * Words keyed by alphabet codes. Every word has a dense id with a 0..255 frequency byte and a flag
 * telling bundled-list words from merged user words. Read-only once built.
 */
internal class Trie private constructor(
    val alphabet: Alphabet,
    private val words: Array<String>,
    private val freqs: IntArray,
    private val listed: BooleanArray,
) {
    class Node(val code: Int) {
        var kids: Array<Node> = NONE
        var id = -1
        var listBelow = false
        fun child(code: Int): Node? = kids.firstOrNull { it.code == code }
    }

    val root = Node(-1)
    val wordCount: Int get() = words.size

    init {
        for (id in words.indices) {
            var n = root
            if (listed[id]) n.listBelow = true
            for (c in alphabet.encode(words[id])!!) {
                n = n.child(c) ?: Node(c).also { n.kids = n.kids + it }
                if (listed[id]) n.listBelow = true
            }
            n.id = id
        }
    }

    fun frequency(id: Int): Int = freqs[id]
    fun word(id: Int): String = words[id]
    fun isListed(id: Int): Boolean = listed[id]

    /** The node reached by [key], or null. */
    fun node(key: String): Node? {
        var n = root
        for (c in alphabet.encode(key) ?: return null) n = n.child(c) ?: return null
        return n
    }

    fun idOf(key: String): Int = node(key)?.id ?: -1

    companion object {
        private val NONE = emptyArray<Node>()

        /** Builds from (key, frequency byte, listed) entries; keys must encode in [alphabet]. */
        fun build(alphabet: Alphabet, entries: List<Triple<String, Int, Boolean>>) = Trie(
            alphabet,
            Array(entries.size) { entries[it].first },
            IntArray(entries.size) { entries[it].second },
            BooleanArray(entries.size) { entries[it].third },
        )
    }
}
