package com.talrotix.keyboard.keys

import com.talrotix.keyboard.engine.AccentFolder

/**
 * The accents belonging to a layout, derived from the user's chosen languages
 * rather than hand-maintained per layout.
 *
 * NativeLetters holds each language's character inventory. Any character
 * there that folds to a given base letter is a variant of that base. A layout
 * asks for the bases its letters carry and gets exactly those families,
 * filtered down to the languages the user picked.
 */
object LanguageAccents {

    /**
     * The accent/variant family of [letter], limited to the user's [languages].
     * Empty when those languages have no accents on that letter.
     */
    fun of(letter: Char, languages: List<String>): List<String> {
        val out = LinkedHashSet<String>()
        for (language in languages) {
            val chars = NativeLetters.of(language)
            var i = 0
            while (i < chars.length) {
                val candidate = chars[i].toString()
                val base = AccentFolder.fold(candidate).firstOrNull()
                if (base == letter) out.add(candidate)
                i++
            }
        }
        return out.toList()
    }

    /**
     * A full layout cell list with the family of [letter] added as new cells.
     * A family member is added only if the layout doesn't already have it as a
     * cell (compared lowercased).
     */
    fun added(list: List<String>, letter: Char, languages: List<String>): List<String> =
        withMissing(list, of(letter, languages))

    /**
     * Insert [letters] as new cells after the last letter cell (or at the end
     * when there is none), skipping any already present.
     */
    private fun withMissing(cells: List<String>, letters: List<String>): List<String> {
        val present = cells.map { it.lowercase() }.toHashSet()
        val missing = letters.filterNot { it in present }
        if (missing.isEmpty()) return cells
        val lastLetter = cells.indexOfLast { isLetterCell(it) }
        val insertAt = lastLetter + 1
        return ArrayList<String>(cells.size + missing.size).apply {
            addAll(cells.subList(0, if (insertAt == 0) cells.size else insertAt))
            addAll(missing)
            if (insertAt != 0) addAll(cells.subList(insertAt, cells.size))
        }
    }

    /** A cell starting with a letter and not ending in a word joiner (U+2060). */
    private fun isLetterCell(cell: String): Boolean {
        val head = cell.firstOrNull() ?: return false
        return head.isLetter() && cell.last() != ActionRow.ACTION_MARK
    }
}
