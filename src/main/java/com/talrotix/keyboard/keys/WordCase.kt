package com.talrotix.keyboard.keys

/** The case shapes a word is stepped through: lower, Title, UPPER. */
enum class WordCase {
    LOWER, TITLE, UPPER;

    fun applyTo(word: String): String = when (this) {
        LOWER -> word.lowercase()
        UPPER -> word.uppercase()
        TITLE -> {
            val i = word.indexOfFirst { it.isLetter() }
            if (i < 0) word else word.substring(0, i) + word.substring(i, i + 1).uppercase() + word.substring(i + 1).lowercase()
        }
    }

    /** Each word of [text] recased; Title capitalises every word. */
    fun applyToText(text: String): String =
        if (this == TITLE) WORD.replace(text) { applyTo(it.value) } else applyTo(text)

    /** A word split at the caret, recased as one word; the split stays where it was. */
    fun applyAround(head: String, tail: String): Pair<String, String> =
        if (this == TITLE && head.any { it.isLetter() }) applyTo(head) to tail.lowercase()
        else applyTo(head) to applyTo(tail)

    companion object {
        private val WORD = Regex("\\S+")

        /** The case shape of [word], judged on its letters. */
        fun of(word: String): WordCase {
            val letters = word.filter { it.isLetter() }
            return when {
                letters.isNotEmpty() && letters.all { it.isUpperCase() } -> UPPER
                letters.firstOrNull()?.isUpperCase() == true -> TITLE
                else -> LOWER
            }
        }

        /** The case after [text]'s own: lower, then Title, then UPPER, then lower again. */
        fun nextOnTap(text: String): WordCase = entries[(of(text).ordinal + 1) % entries.size]
    }
}
