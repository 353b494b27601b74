package com.talrotix.keyboard.layout

import com.talrotix.keyboard.engine.Alphabet
import kotlin.math.abs

/**
 * Customizing the symbol rows of the symbols pages. Each row sits at a fixed
 * y on an even grid, with its own horizontal span, and its keys are centred
 * within that span; the bottom row's span is narrower on both sides.
 *
 * What is allowed is bounded: at most [MAX_KEYS] keys a row, up to
 * [MAX_KEY_CHARS] characters a key, and never a Latin letter.
 */
object SymbolRows {

    const val ROWS = 3
    const val MAX_KEY_CHARS = 4
    val MAX_KEYS = intArrayOf(10, 10, 7)
    private val ROW_Y = floatArrayOf(0f, 0.25f, 0.5f)
    private val SPAN_LEFT = floatArrayOf(0f, 0f, 0.15f)
    private val SPAN_RIGHT = floatArrayOf(1f, 1f, 0.85f)
    private const val KEY_W = 0.1f

    /** Names of the symbol pages. */
    val PAGES = setOf("symbols", "symbols2")

    /** The symbols keys of a row, left to right. */
    private fun rowKeys(base: KeyboardLayout, row: Int): List<Key> =
        base.keys.filter { it.type == KeyType.CHAR && abs(it.y - ROW_Y[row]) < 0.001f }.sortedBy { it.x }

    private val WHITESPACE = Regex("\\s+")

    /** A row's whitespace-separated tokens. */
    fun parse(line: String?): List<String> = line?.trim()?.split(WHITESPACE)?.filter { it.isNotEmpty() } ?: emptyList()

    /** Why a row line can't be saved. */
    enum class Problem { TOO_MANY, LETTER, TOO_LONG, TOO_MANY_ROWS }

    data class Found(val problem: Problem, val key: String?)

    /** The first rule a row line breaks, and on which token: a Latin letter, a too-long key, or too many keys. */
    fun problem(line: String?, row: Int): Found? {
        val tokens = parse(line)
        for (t in tokens) {
            if (t.any { Alphabet.LATIN.isLetter(it.lowercaseChar()) }) return Found(Problem.LETTER, t)
            // Counts code points, so a character made of a surrogate pair counts as one.
            if (t.codePointCount(0, t.length) > MAX_KEY_CHARS) return Found(Problem.TOO_LONG, t)
        }
        /**
         * Letter and length are checked first, so they are reported before the key count.
         */
        if (tokens.size > MAX_KEYS[row]) return Found(Problem.TOO_MANY, null)
        return null
    }

    /** The lines a row block means. Blank lines past the last row cost nothing. */
    fun lines(text: String): List<String> {
        val all = text.split('\n')
        // A blank line between rows is kept so later lines stay on their rows; an all-blank text
        // gives no lines.
        val last = all.indexOfLast { it.isNotBlank() }
        return if (last < 0) emptyList() else all.take(last + 1)
    }

    fun firstProblem(lines: List<String>): Pair<Int, Found>? {
        // Too many rows is reported at row index ROWS, one past the last row.
        if (lines.size > ROWS) return ROWS to Found(Problem.TOO_MANY_ROWS, null)
        for (row in 0 until ROWS) problem(lines.getOrNull(row), row)?.let { return row to it }
        return null
    }

    /** A page's rows as text, keys separated by spaces. */
    fun defaults(base: KeyboardLayout): List<String> =
        (0 until ROWS).map { row -> rowKeys(base, row).joinToString(" ") { it.output } }

    /** The page with its rows replaced, the other keys untouched. Empty or invalid lines leave their row as it is. */
    fun apply(base: KeyboardLayout, page: Int, lines: List<String>): KeyboardLayout {
        var keys = base.keys
        for (row in 0 until ROWS) {
            val tokens = parse(lines.getOrNull(row))
            // Lines are checked again here, so an empty or breaking line leaves its old row in
            // place.
            if (tokens.isEmpty() || problem(lines.getOrNull(row), row) != null) continue
            val old = rowKeys(base, row)
            // An empty row falls back to KEY_W as the key height.
            val h = old.firstOrNull()?.h ?: KEY_W
            // Keys are centred in the row's span: the bottom row spans 0.15 to 0.85, so 7 keys of
            // 0.1 start at 0.15, and 4 keys on the top row start at (1 - 0.4) / 2 = 0.3.
            val left = SPAN_LEFT[row] + ((SPAN_RIGHT[row] - SPAN_LEFT[row]) - tokens.size * KEY_W) / 2f
            val used = HashSet<String>()
            // Each old key is matched at most once, so a repeated token keeps one old id and the
            // other copies get fresh ids.
            val fresh = tokens.mapIndexed { i, tok ->
                val match = old.firstOrNull { it.output == tok && it.id !in used }?.also { used += it.id }
                // A new key copies hint and alternates from any character key with the same output
                // on the page.
                val model = match ?: base.keys.firstOrNull { it.type == KeyType.CHAR && it.output == tok }
                Key(
                    id = match?.id ?: "sym${page}_${row + 1}_${i + 1}",
                    type = KeyType.CHAR,
                    label = tok,
                    output = tok,
                    x = left + i * KEY_W,
                    y = ROW_Y[row],
                    w = KEY_W,
                    h = h,
                    hint = model?.hint,
                    alternates = model?.alternates ?: emptyList(),
                    alphabet = base.keys.firstOrNull()?.alphabet ?: Alphabet.LATIN,
                )
            }
            keys = keys.filter { it !in old } + fresh
        }
        return base.copy(keys = keys)
    }

    /**
     * Puts popup lists, looked up by key output, onto the page's character keys
     * in the symbol rows. A key that takes a list loses its hint.
     */
    fun withLists(page: KeyboardLayout, lists: Map<String, List<String>>): KeyboardLayout {
        if (lists.isEmpty()) return page
        var changed = false
        val mapped = page.keys.map { key ->
            val list = lists[key.output].takeIf { key.inUpperRows() }
            // A key that already has exactly this list and no hint stays as it is.
            if (list.isNullOrEmpty() || (list == key.alternates && key.hint == null)) key
            else { changed = true; key.copy(hint = null, alternates = list) }
        }
        // The same page is returned when no key changed.
        return if (changed) page.copy(keys = mapped) else page
    }

    /** The distinct symbols of the page's rows. */
    fun symbolsOf(page: KeyboardLayout): List<String> =
        (0 until ROWS).flatMap { rowKeys(page, it).map { key -> key.output } }.distinct()

    /** The first and last rows of the page. */
    fun edgeRows(page: KeyboardLayout): Pair<List<Key>, List<Key>> = rowKeys(page, 0) to rowKeys(page, 2)

    /** Whether a key on the named page takes a popup list. */
    fun carriesList(pageName: String?, key: Key): Boolean = pageName in PAGES && key.inUpperRows()

    private fun Key.inUpperRows(): Boolean = type == KeyType.CHAR && ROW_Y.any { abs(y - it) < 0.001f }
}
