/*
 * Maps editor actions to the keys they are sent as: navigation and editing actions to a combo key
 * name, from which a key code is derived through KeyCombo, and undo and redo to ctrl combos. Each
 * lookup returns null for an action not in its map.
 */
package com.talrotix.keyboard.keys

/** The editor actions that are sent as keys: their combo key names, key codes and combos. */
object SpecialKeys {

    private val COMBO_KEYS: Map<EditorAction, String> = mapOf(
        EditorAction.ARROW_LEFT to "left", EditorAction.ARROW_RIGHT to "right",
        EditorAction.ARROW_UP to "up", EditorAction.ARROW_DOWN to "down",
        EditorAction.HOME to "home", EditorAction.END to "end",
        EditorAction.PAGE_UP to "pageup", EditorAction.PAGE_DOWN to "pagedown",
        EditorAction.FORWARD_DELETE to "delete", EditorAction.TAB to "tab", EditorAction.ESCAPE to "escape",
    )

    private val COMBOS: Map<EditorAction, KeyCombo> = mapOf(
        EditorAction.UNDO to KeyCombo(true, false, false, "z"),
        EditorAction.REDO to KeyCombo(true, true, false, "z"),
    )

    fun comboKeyFor(action: EditorAction): String? = COMBO_KEYS[action]

    /**
     * Builds an unmodified combo only to reach its key code, e.g. HOME gives "home" and then
     * KEYCODE_MOVE_HOME.
     */
    fun keyCodeFor(action: EditorAction): Int? =
        COMBO_KEYS[action]?.let { KeyCombo(false, false, false, it).keyCode() }

    fun comboFor(action: EditorAction): KeyCombo? = COMBOS[action]
}
