package com.talrotix.keyboard.keys

/**
 * The editor actions a key, chord, expansion, edit-page cell or toolbar cell can run. [output] is the
 * text such a cell stores and emits for the action; it is persisted, so its spelling never changes.
 */
enum class EditorAction {
    SETTINGS, NEXT_LANGUAGE, ONE_HANDED, TOGGLE_AUTOSPACE,
    UNDO, REDO, PASTE, COPY, CUT, SELECT_ALL, RETYPE, EXPANDIFY, DATE, TIME, ENTER,
    COPY_LINE, CLEAN_LINKS,
    TOGGLE_NEXT_WORD, TOGGLE_RECENT_WORDS, TOGGLE_NUMBER_ROW, TOGGLE_TIDY_SPACES,
    TOGGLE_TYPING_SPEED, TOGGLE_PECK_MODE,
    TAB, ESCAPE, FORWARD_DELETE, HOME, END,
    ARROW_UP, ARROW_DOWN, ARROW_LEFT, ARROW_RIGHT, PAGE_UP, PAGE_DOWN,
    BACKSPACE, CTRL_NEXT, CASE_LOWER, CASE_TITLE, CASE_UPPER,
    STAMP, CUT_LINE_AFTER, CUT_LINE_BEFORE, DICTATE, EMOJI_SEARCH, EDIT_PAGE, SELECT_MODE, CLIPS;

    /** What a cell holding this action emits, e.g. `action:select_mode`. */
    val output: String = "action:" + name.lowercase()

    companion object {
        private const val PREFIX = "action:"
        private val BY_NAME = entries.associateBy { it.name }

        /** Actions an expansion may not run. */
        val NOT_EXPANSION_TARGETS: Set<EditorAction> = setOf(EXPANDIFY)

        /** The action whose [output] is [text] (any case), or null for anything else. */
        fun of(text: String): EditorAction? =
            if (text.startsWith(PREFIX, ignoreCase = true)) BY_NAME[text.substring(PREFIX.length).uppercase()] else null

        /** An action-like name that names no action. */
        fun isUnknownAction(text: String): Boolean =
            text.startsWith(PREFIX, ignoreCase = true) && of(text) == null
    }
}
