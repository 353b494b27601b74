package com.talrotix.keyboard.keys

import com.talrotix.keyboard.engine.Alphabet
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.layout.KeyboardLayout
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * The editing page: a grid of outputs, up to four rows of up to six columns, compiled into an ordinary
 * [KeyboardLayout].
 *
 * Each key's output is whatever it emits: an [EditorAction]'s output, a combo (`combo:ctrl+left`) or
 * any ordinary character.
 */
data class EditPage(val rows: List<List<String>>) {

    /**
     * Rows joined by [ROW_SEP], each row's outputs URL-encoded and joined by [KEY_SEP]; a page with no
     * rows is a lone [ROW_SEP].
     */
    fun serialize(): String =
        if (rows.isNotEmpty()) rows.joinToString(ROW_SEP) { row -> row.joinToString(KEY_SEP) { encode(it) } } else ROW_SEP

    /** The rows as a typeable page, with a bar of mode, space, backspace and enter keys beneath. */
    fun layout(): KeyboardLayout {
        // Every row and the bar beneath share the height equally: four rows give 0.2 each, with
        // the bar starting at 0.8.
        val rowH = 1f / (rows.size + 1)
        val keys = ArrayList<Key>()
        rows.forEachIndexed { y, row ->
            val cellW = 1f / row.size
            row.forEachIndexed { x, output ->
                keys += Key(
                    "edit_${y + 1}_${x + 1}", KeyType.CHAR, ChordLabels.of(output), output,
                    x * cellW, y * rowH, cellW, rowH,
                )
            }
        }
        // The line beneath the rows: a way out, and a way through the text.
        val barY = rows.size * rowH
        keys += Key("mode", KeyType.MODE_ALPHA, "ABC", "", 0f, barY, SIDE_W, rowH)
        keys += Key(SYMBOLS_ID, KeyType.MODE_SYMBOLS, "?123", "", SIDE_W, barY, SIDE_W, rowH)
        // The space key fills what the two keys on each side leave: it starts at 0.3 and is 0.4
        // wide.
        keys += Key("space", KeyType.SPACE, " ", "", 2 * SIDE_W, barY, 1f - 4 * SIDE_W, rowH)
        keys += Key("backspace", KeyType.BACKSPACE, "⌫", "", 1f - 2 * SIDE_W, barY, SIDE_W, rowH)
        keys += Key("enter", KeyType.ENTER, "⏎", "", 1f - SIDE_W, barY, SIDE_W, rowH)
        return KeyboardLayout(NAME, "", keys)
    }

    /** Append [output] to [row], or start a new row when [row] is one past the last. Null when there is no room. */
    fun withAdded(row: Int, output: String): EditPage? = when {
        // This is checked before the range test below, because one past the last row is never in
        // rows.indices. With MAX_ROWS rows already, it falls through to null.
        row == rows.size && rows.size < MAX_ROWS -> copy(rows = rows + listOf(listOf(output)))
        // A negative or out-of-range row, or one already holding MAX_KEYS, gets null.
        row !in rows.indices || rows[row].size >= MAX_KEYS -> null
        else -> copy(rows = rows.mapIndexed { i, r -> if (i == row) r + output else r })
    }

    /** Replace the output at ([row], [col]). */
    fun withKey(row: Int, col: Int, output: String): EditPage =
        copy(rows = rows.mapIndexed { i, r -> if (i == row) r.mapIndexed { j, o -> if (j == col) output else o } else r })

    /** Remove the key at ([row], [col]); a row emptied in the process vanishes with it. */
    fun without(row: Int, col: Int): EditPage =
        copy(rows = rows.mapIndexed { i, r -> if (i == row) r.filterIndexed { j, _ -> j != col } else r }
            .filter { it.isNotEmpty() })

    /** Swap the key at ([row], [col]) with the one [by] columns away; unchanged if either is out of range. */
    fun moved(row: Int, col: Int, by: Int): EditPage {
        val r = rows.getOrNull(row) ?: return this
        // by may be negative, so -1 swaps with the left neighbour.
        val target = col + by
        if (col !in r.indices || target !in r.indices) return this
        val swapped = r.toMutableList().also { it[col] = r[target]; it[target] = r[col] }
        return copy(rows = rows.mapIndexed { i, old -> if (i == row) swapped else old })
    }

    enum class Problem { EMPTY, LETTER, THIS_PAGE }

    companion object {
        /** The layout's name. */
        const val NAME = "edit"

        /** Id of the page's symbols key. */
        const val SYMBOLS_ID = "edit_symbols"
        private const val SIDE_W = 0.15f

        /** The most a row may hold. */
        const val MAX_KEYS = 6

        /** The most rows the page will show. */
        const val MAX_ROWS = 4

        /** The page used when none is saved or a saved one can't be read. */
        val DEFAULT = EditPage(
            listOf(
                listOf(
                    EditorAction.SELECT_MODE, EditorAction.SELECT_ALL, EditorAction.COPY,
                    EditorAction.PASTE, EditorAction.CTRL_NEXT,
                ).map { it.output },
                listOf(
                    EditorAction.TAB, EditorAction.HOME, EditorAction.ARROW_UP,
                    EditorAction.END, EditorAction.PAGE_UP,
                ).map { it.output },
                listOf("combo:ctrl+left", EditorAction.ARROW_LEFT.output, EditorAction.ARROW_DOWN.output,
                    EditorAction.ARROW_RIGHT.output, "combo:ctrl+right"),
                listOf(EditorAction.UNDO, EditorAction.REDO, EditorAction.CUT,
                    EditorAction.FORWARD_DELETE, EditorAction.PAGE_DOWN).map { it.output },
            ),
        )

        /**
         * URLEncoder escapes both separators inside outputs, so an output containing "|" or ","
         * never splits a row or a key.
         */
        private const val ROW_SEP = "|"
        private const val KEY_SEP = ","

        fun parse(text: String?): EditPage {
            if (text == null) return DEFAULT
            if (text.isEmpty()) return EditPage(emptyList()) // edited to nothing: keep the decision
            return try {
                // Entries are decoded and those problem() rejects are dropped. Each row is then
                // cut to MAX_KEYS and the page to MAX_ROWS. Rows left empty vanish, so "|" reads
                // back as an empty page.
                val rows = text.split(ROW_SEP).map { row ->
                    row.split(KEY_SEP).filter { it.isNotEmpty() }.map(::decode)
                        .filter { problem(it) == null }.take(MAX_KEYS)
                }.filter { it.isNotEmpty() }.take(MAX_ROWS)
                EditPage(rows)
            } catch (e: IllegalArgumentException) {
                // A malformed percent escape anywhere makes URLDecoder throw, and the whole text
                // gives way to DEFAULT.
                DEFAULT
            }
        }

        /** Why [output] has no place on the page, or null if it has. */
        fun problem(output: String): Problem? = when {
            output.isEmpty() -> Problem.EMPTY
            // A lone letter is lowercased first, so both cases are turned away.
            output.length == 1 && Alphabet.LATIN.isLetter(output[0].lowercaseChar()) -> Problem.LETTER
            output == EditorAction.EDIT_PAGE.output -> Problem.THIS_PAGE
            else -> null
        }

        /** Whether [output] auto-repeats on a hold: the arrows and forward delete, as actions or in combos. */
        fun repeats(output: String): Boolean {
            // A known action answers from REPEATING alone; anything else repeats only as a combo,
            // judged by its key name.
            EditorAction.of(output)?.let { return it in REPEATING }
            val combo = KeyCombo.parse(output) ?: return false
            return combo.key in REPEATING_KEYS
        }

        private val REPEATING = setOf(
            EditorAction.ARROW_LEFT, EditorAction.ARROW_RIGHT, EditorAction.ARROW_UP,
            EditorAction.ARROW_DOWN, EditorAction.FORWARD_DELETE,
        )
        private val REPEATING_KEYS = setOf("left", "right", "up", "down", "delete")
        private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
        private fun decode(s: String) = URLDecoder.decode(s, "UTF-8")
    }
}
