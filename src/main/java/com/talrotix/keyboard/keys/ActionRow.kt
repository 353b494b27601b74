package com.talrotix.keyboard.keys

/**
 * The toolbar strip of editor actions: their glyphs, `:token` parsing, the order and
 * persistence of the chosen actions, and the feedback each action produces.
 *
 * A built-in token is `:settings`, `:language`, and so on; any other text is looked up
 * through [EditorAction.of].
 */
object ActionRow {

    fun glyph(action: EditorAction): String = when (action) {
        EditorAction.SETTINGS -> "⚙"
        EditorAction.NEXT_LANGUAGE -> "⇄"
        EditorAction.ONE_HANDED -> "◧"
        EditorAction.TOGGLE_AUTOSPACE -> "␣"
        EditorAction.UNDO -> "↶"
        EditorAction.REDO -> "↷"
        EditorAction.PASTE -> "⎘"
        EditorAction.COPY -> "⧉"
        EditorAction.CUT -> "✂"
        EditorAction.SELECT_ALL -> "ALL"
        EditorAction.RETYPE -> "↻"
        EditorAction.EXPANDIFY -> "»"
        EditorAction.DATE -> "▦"
        EditorAction.TIME -> "◷"
        EditorAction.ENTER -> "⏎"
        EditorAction.COPY_LINE -> "≡"
        EditorAction.CLEAN_LINKS -> "⚯"
        EditorAction.TOGGLE_NEXT_WORD -> "⇢"
        EditorAction.TOGGLE_RECENT_WORDS -> "☰"
        EditorAction.TOGGLE_NUMBER_ROW -> "123"
        EditorAction.TOGGLE_TIDY_SPACES -> "‿"
        EditorAction.TOGGLE_TYPING_SPEED -> "wpm"
        EditorAction.TOGGLE_PECK_MODE -> "TAP"
        EditorAction.TAB -> "⇥"
        EditorAction.ESCAPE -> "⎋"
        EditorAction.FORWARD_DELETE -> "⌦"
        EditorAction.HOME -> "⇱"
        EditorAction.END -> "⇲"
        EditorAction.ARROW_UP -> "↑"
        EditorAction.ARROW_DOWN -> "↓"
        EditorAction.ARROW_LEFT -> "←"
        EditorAction.ARROW_RIGHT -> "→"
        EditorAction.PAGE_UP -> "⇞"
        EditorAction.PAGE_DOWN -> "⇟"
        EditorAction.BACKSPACE -> "⌫"
        EditorAction.CTRL_NEXT -> "⌃"
        EditorAction.CASE_LOWER -> "abc"
        EditorAction.CASE_TITLE -> "Abc"
        EditorAction.CASE_UPPER -> "ABC"
        EditorAction.STAMP -> "⧗"
        EditorAction.CUT_LINE_AFTER -> "✃"
        EditorAction.CUT_LINE_BEFORE -> "✁"
        EditorAction.DICTATE -> "◉"
        EditorAction.EMOJI_SEARCH -> "⌕"
        EditorAction.EDIT_PAGE -> "✥"
        EditorAction.SELECT_MODE -> "⬚"
        EditorAction.CLIPS -> "▤"
    }

    val ALL: List<EditorAction> = listOf(
        EditorAction.SETTINGS, EditorAction.NEXT_LANGUAGE, EditorAction.ONE_HANDED,
        EditorAction.TOGGLE_AUTOSPACE,
        EditorAction.UNDO, EditorAction.REDO, EditorAction.PASTE, EditorAction.COPY,
        EditorAction.CUT, EditorAction.SELECT_ALL, EditorAction.RETYPE,
        EditorAction.EXPANDIFY, EditorAction.DATE, EditorAction.TIME, EditorAction.ENTER,
        EditorAction.COPY_LINE, EditorAction.CLEAN_LINKS,
        EditorAction.TOGGLE_NEXT_WORD, EditorAction.TOGGLE_RECENT_WORDS,
        EditorAction.TOGGLE_NUMBER_ROW, EditorAction.TOGGLE_TIDY_SPACES,
        EditorAction.TOGGLE_TYPING_SPEED, EditorAction.TOGGLE_PECK_MODE,
        EditorAction.TAB, EditorAction.ESCAPE, EditorAction.FORWARD_DELETE,
        EditorAction.HOME, EditorAction.END,
        EditorAction.ARROW_UP, EditorAction.ARROW_DOWN, EditorAction.ARROW_LEFT,
        EditorAction.ARROW_RIGHT, EditorAction.PAGE_UP, EditorAction.PAGE_DOWN,
        EditorAction.BACKSPACE, EditorAction.CTRL_NEXT,
        EditorAction.CASE_LOWER, EditorAction.CASE_TITLE, EditorAction.CASE_UPPER,
    )

    /** Names of the actions chosen by default. */
    val DEFAULT: Set<String> = setOf(
        "SETTINGS",
        "NEXT_LANGUAGE",
        "ONE_HANDED",
        "TOGGLE_AUTOSPACE",
    )

    /**
     * Actions whose bare glyph is not matched back to the action; their token glyphs
     * carry a trailing [ACTION_MARK] instead.
     */
    private val NOT_IN_LISTS: Set<EditorAction> = setOf(
        EditorAction.SELECT_ALL,
        EditorAction.TOGGLE_NUMBER_ROW,
        EditorAction.EXPANDIFY,
        EditorAction.TOGGLE_TYPING_SPEED,
        EditorAction.TOGGLE_PECK_MODE,
        EditorAction.ARROW_UP,
        EditorAction.ARROW_DOWN,
        EditorAction.ARROW_LEFT,
        EditorAction.ARROW_RIGHT,
        EditorAction.CASE_LOWER,
        EditorAction.CASE_TITLE,
        EditorAction.CASE_UPPER,
    )

    /** Alias names accepted for `:token` parsing, mapped to their [EditorAction]. */
    private val NAME_ALIASES: Map<String, EditorAction> = mapOf(
        "SWITCH_LANGUAGE" to EditorAction.NEXT_LANGUAGE,
        "LANGUAGE" to EditorAction.NEXT_LANGUAGE,
    )

    /**
     * Reverse of [glyph]. Text ending in [ACTION_MARK] matches any action (exactly first,
     * then ignoring case); plain text matches only actions outside [NOT_IN_LISTS].
     */
    fun actionForGlyph(text: String): EditorAction? {
        // Length must exceed 1 so a lone ACTION_MARK is not treated as a marked empty glyph; such
        // text falls through to the plain match, where no glyph equals it.
        if (text.length > 1 && text.last() == ACTION_MARK) {
            val raw = text.dropLast(1)
            // The exact pass runs first so that a glyph differing only in case from another, such
            // as "abc" against "ABC", resolves to its own action before the case-insensitive
            // fallback can pick the earlier entry.
            return EditorAction.entries.firstOrNull { glyph(it) == raw }
                ?: EditorAction.entries.firstOrNull { glyph(it).equals(raw, ignoreCase = true) }
        }

        // Plain text skips NOT_IN_LISTS actions, so typing "ALL", "123" or an arrow as ordinary
        // key text stays literal and is not taken as an action.
        return EditorAction.entries.firstOrNull { it !in NOT_IN_LISTS && glyph(it) == text }
    }

    /** Word joiner appended to a glyph to mark it as an action rather than literal text. */
    const val ACTION_MARK = '\u2060'

    /**
     * Glyph for a token's action, with [ACTION_MARK] appended for [NOT_IN_LISTS] actions;
     * null if the token names no action.
     */
    fun glyphForToken(text: String): String? {
        val action = tokenAction(text) ?: return null
        val base = glyph(action)
        // The mark is appended exactly for the actions that the plain lookup in actionForGlyph
        // skips, so a glyph built here always round-trips back to its action.
        return if (action in NOT_IN_LISTS) base + ACTION_MARK else base
    }

    /**
     * Returns the [EditorAction] referenced by a key-label `:token` (aliases included),
     * or null if the name is not recognized. Text without a leading `:` is resolved
     * by [EditorAction.of].
     */
    fun tokenAction(text: String): EditorAction? {
        // A lone ":" is shorter than two characters and goes to EditorAction.of rather than
        // matching an empty name.
        return if (text.length >= 2 && text[0] == ':') {
            // Uppercasing makes ":settings", ":Settings" and ":SETTINGS" equivalent; aliases are
            // checked before enum names.
            val raw = text.substring(1).uppercase()
            NAME_ALIASES[raw] ?: EditorAction.entries.firstOrNull { it.name == raw }
        } else EditorAction.of(text)
    }

    /** Uppercase except key combos, `action:` cells and marked action glyphs. */
    fun shifted(cell: String): String = when {
        KeyCombo.parse(cell) != null -> cell
        cell.startsWith("action:") -> cell
        // Marked action glyphs keep their case; uppercasing "abc" plus the mark would turn
        // CASE_LOWER's glyph into CASE_UPPER's.
        cell.length > 1 && cell.last() == ACTION_MARK -> cell
        else -> cell.uppercase()
    }

    /** Space-separated `:name` tokens for every [EditorAction], for help text. */
    fun listTokenNames(): String = EditorAction.entries.joinToString(" ") { ":${it.name.lowercase()}" }

    /** NEXT_LANGUAGE only with two or more enabled languages. */
    fun available(action: EditorAction, enabledLanguages: Int): Boolean = when (action) {
        // With one language, cycling has nowhere to go, so the key is hidden rather than shown as
        // a no-op.
        EditorAction.NEXT_LANGUAGE -> enabledLanguages > 1
        else -> true
    }

    /** Resolve visible toolbar actions from saved choice, custom order, language count, and capacity. */
    fun resolve(
        chosen: Set<String>,
        enabledLanguages: Int,
        maxCells: Int,
        order: List<String> = emptyList(),
    ): List<EditorAction> {
        // Guards take() from a negative count, which would throw.
        if (maxCells <= 0) return emptyList()
        // Filtering happens before take, so a hidden NEXT_LANGUAGE frees its cell for the next
        // chosen action instead of leaving a gap.
        return ordered(chosen, order)
            .filter { available(it, enabledLanguages) }
            .take(maxCells)
    }

    /** Order a chosen set: [order] first, then any chosen-but-not-yet-ordered actions. */
    fun ordered(chosen: Set<String>, order: List<String>): List<EditorAction> {
        val byName = ALL.associateBy { it.name }
        // Saved order entries that are duplicated, unknown, or no longer chosen are dropped; for
        // example, order "UNDO,UNDO,FOO" with UNDO chosen gives just [UNDO].
        val pinned = order.distinct().mapNotNull { name -> byName[name]?.takeIf { name in chosen } }
        // Chosen actions missing from the saved order are appended in ALL order, so newly chosen
        // actions still appear.
        val rest = ALL.filter { it.name in chosen && it !in pinned }
        return pinned + rest
    }

    /** Comma-separated [EditorAction] names for preferences. */
    fun encodeOrder(actions: List<EditorAction>): String =
        actions.joinToString(",") { it.name }

    /** Inverse of [encodeOrder]; blank entries are dropped. */
    fun decodeOrder(stored: String?): List<String> =
        (stored ?: "")
            .split(',')
            .map(String::trim)
            .filter { it.isNotEmpty() }

    /** How many cells of at least [minCellPx] fit in [availablePx]; 0 for a non-positive cell size. */
    fun cellsThatFit(availablePx: Float, minCellPx: Float): Int {
        // A zero or negative cell size would divide to infinity or a negative value, so it yields
        // no cells instead.
        if (minCellPx <= 0f) return 0

        // Truncates toward zero: 250px over 60px cells gives 4. The clamp covers a negative
        // availablePx.
        return (availablePx / minCellPx).toInt().coerceAtLeast(0)
    }

    /** Feedback for a pressed toolbar action. */
    sealed interface Notice {
        data class Language(val code: String) : Notice
        data class Layout(val mode: String) : Notice
        data class Autospace(val on: Boolean) : Notice
        data class Toggle(val action: EditorAction, val on: Boolean) : Notice
        data class Sent(val action: EditorAction) : Notice   // fired, no held state (copy/paste/date/…)
        data class Combo(val label: String) : Notice
    }

    const val FULL = "full"
    const val DEFAULT_ONE_HANDED = "one_handed"

    /** The language after [current] in [languages], wrapping; null with fewer than two. */
    fun nextLanguage(languages: List<String>, current: String): String? {
        if (languages.size < 2) return null
        // An unknown current has index -1, so the result is index 0, the first language. The last
        // language wraps to the first, because mod keeps the index in range.
        val next = (languages.indexOf(current) + 1).mod(languages.size)
        return languages[next]
    }

    /** What the one-handed key does when pressed: the new mode and the side to remember. */
    data class OneHanded(val mode: String, val remember: String?)

    /**
     * Toggle the keyboard width. From full, collapse to [remembered] (unless that is itself
     * full), else [DEFAULT_ONE_HANDED], and remember nothing. From a one-handed side, return
     * to full and remember that side.
     */
    fun oneHandedToggle(mode: String, remembered: String?): OneHanded =
        if (mode == FULL) OneHanded(remembered?.takeIf { it != FULL } ?: DEFAULT_ONE_HANDED, null)
        else OneHanded(FULL, mode)

    /** State the actions branch on, so they derive their [Notice] without touching the IME. */
    data class KeyboardState(
        val autospace: Boolean,
        val languages: List<String>,
        val language: String,
        val layoutMode: String,
        val oneHandedSide: String?,
        val nextWord: Boolean = false,
        val recentWords: Boolean = false,
        val numberRow: Boolean = false,
        val tidySpaces: Boolean = false,
        val typingSpeed: Boolean = false,
        val peckMode: Boolean = false,
        val ctrl: Boolean = false,
        val selecting: Boolean = false,
    )

    /** The feedback for [action] given the pre-press state [before]. */
    fun notice(action: EditorAction, before: KeyboardState): Notice? = when (action) {
        EditorAction.NEXT_LANGUAGE -> nextLanguage(before.languages, before.language)?.let(Notice::Language)
        // Only the new mode is reported; the side to remember is applied by whoever performs the
        // toggle.
        EditorAction.ONE_HANDED -> Notice.Layout(oneHandedToggle(before.layoutMode, before.oneHandedSide).mode)
        // Toggle notices carry the post-press value, the negation of the pre-press state.
        EditorAction.TOGGLE_AUTOSPACE -> Notice.Autospace(!before.autospace)
        EditorAction.TOGGLE_NEXT_WORD -> Notice.Toggle(action, !before.nextWord)
        EditorAction.TOGGLE_RECENT_WORDS -> Notice.Toggle(action, !before.recentWords)
        EditorAction.TOGGLE_NUMBER_ROW -> Notice.Toggle(action, !before.numberRow)
        EditorAction.TOGGLE_TIDY_SPACES -> Notice.Toggle(action, !before.tidySpaces)
        EditorAction.TOGGLE_TYPING_SPEED -> Notice.Toggle(action, !before.typingSpeed)
        EditorAction.TOGGLE_PECK_MODE -> Notice.Toggle(action, !before.peckMode)
        EditorAction.CTRL_NEXT -> Notice.Toggle(action, !before.ctrl)
        EditorAction.SELECT_MODE -> Notice.Toggle(action, !before.selecting)

        // Settings and the case-state actions: no notice.
        EditorAction.SETTINGS,
        EditorAction.CASE_LOWER,
        EditorAction.CASE_TITLE,
        EditorAction.CASE_UPPER,
        -> null

        // All other editor actions are simple one-shot operations.
        else -> Notice.Sent(action)
    }

    /** The feedback for an edit-page key's [output]: an action's notice, a combo's label, or null for text. */
    fun pageKeyNotice(output: String, state: KeyboardState): Notice? =
        EditorAction.of(output)?.let { notice(it, state) }
            ?: KeyCombo.parse(output)?.let { Notice.Combo(ChordLabels.of(output)) }
}
