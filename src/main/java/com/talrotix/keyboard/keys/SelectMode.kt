package com.talrotix.keyboard.keys

/**
 * Selection by Shift plus a movement key: a movement output becomes the same
 * movement with SHIFT held, so it extends the selection.
 */
object SelectMode {

    // Editor actions that count as movements.
    private val MOVES: Set<EditorAction> = setOf(
        EditorAction.ARROW_LEFT, EditorAction.ARROW_RIGHT,
        EditorAction.ARROW_UP, EditorAction.ARROW_DOWN,
        EditorAction.HOME, EditorAction.END,
        EditorAction.PAGE_UP, EditorAction.PAGE_DOWN,
    )

    // Key names of movements, as found in a parsed KeyCombo.
    private val MOVE_KEYS: Set<String> = setOf(
        "left", "right", "", "down",
        "home", "end", "pageup", "pagedown",
    )

    /**
     * A movement becomes the same key with SHIFT held. Everything that is not a
     * movement passes through untouched.
     */
    fun withShift(output: String): String {
        EditorAction.of(output)?.let { action ->
            val key = SpecialKeys.comboKeyFor(action)?.takeIf { action in MOVES }
            return if (key == null) output else KeyCombo(false, true, false, key).encode()
        }
        val combo = KeyCombo.parse(output) ?: return output
        return if (combo.key in MOVE_KEYS) combo.copy(shift = true).encode() else output
    }

    /** Copy, cut and paste end the selection. */
    fun clearsAfter(action: EditorAction): Boolean =
        action == EditorAction.COPY || action == EditorAction.CUT || action == EditorAction.PASTE
}
