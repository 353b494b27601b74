package com.talrotix.keyboard.engine

/**
 * A script's small code alphabet.
 *
 * Each letter maps to an integer code (its position in [letters]); scripts
 * that keep apostrophes in words get one extra trailing code for `'`.
 */
class Alphabet private constructor(
    val script: String,
    /** The script's letters, position = code. */
    val letters: String,
    hasApostrophe: Boolean,
) {
    /** Distinct letter codes. */
    val letterCount: Int = letters.length

    /** Total codes: the letters plus the apostrophe slot when present. */
    val size: Int = letterCount + if (hasApostrophe) 1 else 0

    /** Code reserved for the apostrophe; -1 when the script has none. */
    val apostrophe: Int = if (hasApostrophe) letterCount else -1

    // O(1) char -> code: one subtract + one table read over the range from the
    // lowest to the highest letter; -1 for chars in that range that aren't letters.
    private val base = letters.min().code
    /**
     * Latin gives 'z' - 'a' + 1 = 26 entries, all filled.
     */
    private val table = IntArray(letters.max().code - base + 1) { -1 }.also { t ->
        for (i in letters.indices) t[letters[i].code - base] = i
    }

    init {
        // The trie holds at most 63 codes.
        require(size <= MAX_SIZE) { "$script has $size codes; the trie fits $MAX_SIZE" }
    }

    /** Code for [c], or -1 when [c] is outside this alphabet. */
    fun codeOf(c: Char): Int {
        // Checked before the table lookup, so the apostrophe gets its own code even though it lies
        // outside every letter range; scripts without one get -1.
        if (c == '\'') return apostrophe
        // Chars below the lowest letter give a negative index and chars above the highest run past
        // the end; the range check returns -1 for both.
        val i = c.code - base
        return if (i in table.indices) table[i] else -1
    }

    /** Char for [code]. */
    fun charOf(code: Int): Char = if (code == apostrophe) '\'' else letters[code]

    /**
     * The apostrophe code equals letterCount, so it is not counted as a letter.
     */
    fun isLetter(c: Char): Boolean = codeOf(c).let { it in 0 until letterCount }

    /** Tabulate a composing word; null when any char is outside the alphabet. */
    fun encode(word: CharSequence): IntArray? {
        val out = IntArray(word.length)
        for (i in out.indices) {
            val code = codeOf(word[i])
            // One unknown char rejects the whole word.
            if (code < 0) return null
            out[i] = code
        }
        return out
    }

    override fun toString() = script

    companion object {
        /** Most codes an alphabet may have, apostrophe included. */
        const val MAX_SIZE = 63

        // Latin code layout: 26 letters, then the apostrophe.
        const val LETTERS = 26
        /**
         * Matches LATIN.apostrophe (26), so SIZE is LATIN.size (27).
         */
        const val APOSTROPHE = LETTERS
        const val SIZE = LETTERS + 1

        val LATIN = Alphabet("latin", "abcdefghijklmnopqrstuvwxyz", true)
        val CYRILLIC = Alphabet("cyrillic", "абвгдежзийклмнопрстуфхцчшщъыьэюя", false)
        val UKRAINIAN = Alphabet("ukrainian", "абвгдеєжзиіїйклмнопрстуфхцчшщьюя", true)
        val HEBREW = Alphabet("hebrew", "אבגדהוזחטיךכלםמןנסעףפץצקרשת", true)
        val ARABIC = Alphabet("arabic", "ءؤئابةتثجحخدذرزسشصضطظعغفقكلمنهوىي", false)

        val ALL: List<Alphabet> = listOf(LATIN, CYRILLIC, UKRAINIAN, HEBREW, ARABIC)
        private val BY_SCRIPT = ALL.associateBy { it.script }

        /**
         * A null or unknown script falls back to Latin.
         */
        fun forScript(script: String?): Alphabet = BY_SCRIPT[script] ?: LATIN

        fun forLanguage(lang: String): Alphabet = when (lang) {
            "ar" -> ARABIC
            "he" -> HEBREW
            "ru" -> CYRILLIC
            "uk" -> UKRAINIAN
            else -> LATIN
        }

        // Shortcuts for the Latin alphabet.
        fun codeOf(c: Char): Int = LATIN.codeOf(c)
        fun charOf(code: Int): Char = LATIN.charOf(code)
        fun encode(word: CharSequence): IntArray? = LATIN.encode(word)
    }
}
