package com.talrotix.keyboard.settings

/** Derives default letter lists by merging the proposals of several languages. */
object LetterDefaults {

    /** Union of the lists in first-occurrence order, at most [cap] entries. */
    fun union(lists: List<List<String>>, cap: Int): List<String> {
        // Keeps first-occurrence order and drops duplicates.
        val seen = LinkedHashSet<String>()
        for (list in lists) {
            for (s in list) {
                // The check comes before add, so the result never exceeds cap, and cap 0 gives an
                // empty list. Example: [a, b], [b, c] with cap 2 gives [a, b].
                if (seen.size >= cap) return seen.toList()
                seen.add(s)
            }
        }
        return seen.toList()
    }

    /**
     * Per-letter union: for each letter anywhere in [perLanguage], the cap-bounded [union] of every
     * language's list for that letter; a language without the letter contributes an empty list.
     */
    fun unionPerLetter(perLanguage: List<Map<Char, List<String>>>, cap: Int): Map<Char, List<String>> {
        val letters = LinkedHashSet<Char>()
        for (map in perLanguage) letters.addAll(map.keys)
        val out = LinkedHashMap<Char, List<String>>()
        for (letter in letters) {
            // A language lacking the letter adds nothing but still takes its place in the order.
            val lists = perLanguage.map { it[letter].orEmpty() }
            out[letter] = union(lists, cap)
        }
        return out
    }
}
