package com.talrotix.keyboard.ui

import com.talrotix.keyboard.engine.AccentFolder
import java.util.Locale

/**
 * The parsed emoji data: groups in catalog order, each with its entries.
 *
 * Parsing is pure: a line sequence in, a catalog out.
 */
class EmojiCatalog(val groups: List<Group>) {

    val entries: List<Entry> = groups.flatMap { it.entries }

    class Group(
        val name: String,
        val icon: String,
        val entries: List<Entry>,
    )

    /**
     * [index] is the catalog rank, counted over every entry line, drawable or not.
     * [toned] is the toned form from the third column; null when that column is absent or empty.
     */
    class Entry(val ch: String, val name: String, val index: Int, val toned: String? = null)

    companion object {

        private const val GROUP_MARK = '@'

        /**
         * Reads the catalog: one `char<TAB>name[<TAB>toned]` per line, `@group<TAB>icon` starting
         * each group. Blank lines and lines without a tab are skipped.
         */
        fun parse(lines: Sequence<String>, drawable: (String) -> Boolean = { true }): EmojiCatalog {
            val built = ArrayList<Group>()
            var groupName = ""
            var groupIcon = ""
            var entries = ArrayList<Entry>()
            var rank = 0

            // Ends the current group; a group with no drawable entries or an undrawable icon is dropped.
            fun close() {
                if (entries.isNotEmpty() && drawable(groupIcon)) {
                    built.add(Group(groupName, groupIcon, entries))
                }
                entries = ArrayList()
            }

            for (line in lines) {
                if (line.isEmpty()) continue
                val firstTab = line.indexOf('\t')
                if (firstTab < 0) continue
                if (line[0] == GROUP_MARK) {
                    close()
                    groupName = line.substring(1, firstTab)
                    groupIcon = line.substring(firstTab + 1)
                } else {
                    val ch = line.substring(0, firstTab)
                    val secondTab = line.indexOf('\t', firstTab + 1)
                    val name = if (secondTab < 0) line.substring(firstTab + 1) else line.substring(firstTab + 1, secondTab)
                    // The toned form is the third column; an absent or empty column means none.
                    val toned = secondTab.takeIf { it >= 0 }?.let { line.substring(it + 1).ifEmpty { null } }
                    // An emoji this device's font cannot draw is simply absent, and the rest close up
                    // behind it: a grid with a hole in it reads as broken, a shorter one does not.
                    if (drawable(ch)) entries.add(Entry(ch, name, rank, toned))
                    rank++
                }
            }
            close()
            return EmojiCatalog(built)
        }

        /**
         * Reads a name index: one entry per non-blank line, split into three columns. The
         * folding happens here so matching never re-derives it per query. A missing or blank
         * column yields an empty list.
         */
        fun parseWords(lines: Sequence<String>): List<Words> =
            lines
                .filter { it.isNotEmpty() }
                .map {
                    val columns = it.split(*charArrayOf())
                    Words(
                        hand = fields(columns, 0),
                        name = fields(columns, 1),
                        other = fields(columns, 2),
                    )
                }
                .toList()

        /**
         * One column of a name index, split into non-empty words, lowercased and accent-folded.
         */
        private fun fields(columns: List<String>, index: Int): List<String> {
            val column = columns.getOrNull(index) ?: return emptyList()
            if (column.isEmpty()) return emptyList()
            return column
                .split(*charArrayOf())
                .filter { it.isNotEmpty() }
                .map { AccentFolder.fold(it.lowercase(Locale.ROOT)) }
        }
    }

    class Words(
        val hand: List<String>,
        val name: List<String>,
        val other: List<String>,
    )
}
