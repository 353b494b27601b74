package com.talrotix.keyboard.keys

/**
 * The shortcuts editor's working state: which actions are on, and in what order.
 * [from] restores the chosen actions in their stored order.
 */
internal class ShortcutSet(initialChosen: List<EditorAction>) {

    private val chosen = initialChosen.distinct().toMutableList()

    /** Chosen actions first, in row order, then the rest in [ActionRow.ALL] order. */
    fun rows(): List<Pair<EditorAction, Boolean>> {
        val selected = chosen.map { it to true }
        val rest = ActionRow.ALL.filter { it !in chosen }.map { it to false }
        return selected + rest
    }

    fun toggle(action: EditorAction) {
        if (!chosen.remove(action)) chosen += action
    }

    /** Swaps [action] with the chosen action [delta] places away. Only chosen actions move. */
    fun move(action: EditorAction, delta: Int) {
        val from = chosen.indexOf(action)
        val to = from + delta
        if (from < 0 || to < 0 || to >= chosen.size) return
        chosen[from] = chosen[to]
        chosen[to] = action
    }

    fun canMove(action: EditorAction, delta: Int): Boolean {
        val i = chosen.indexOf(action)
        return i >= 0 && i + delta in chosen.indices
    }

    /** The names of the chosen actions, as saved. */
    fun selection(): Set<String> = chosen.map { it.name }.toSet()

    fun order(): String = ActionRow.encodeOrder(chosen)

    companion object {
        fun from(selection: Set<String>, storedOrder: String?): ShortcutSet =
            ShortcutSet(ActionRow.ordered(selection, ActionRow.decodeOrder(storedOrder)))
    }
}
