package com.talrotix.keyboard.keys

import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.layout.KeyboardLayout
import java.net.URLDecoder
import java.net.URLEncoder

/**
 * A flick off a key's edge: the [key] (a character, or `backspace`, `enter`, `mode`, `shift`, `space`),
 * the [direction], and what it sends ([output]: text, an action's output or a combo).
 */
data class EdgeSwipeBinding(val key: String, val direction: Direction, val output: String) {
    enum class Direction { UP, DOWN, LEFT, RIGHT }
}

/** The edge-swipe bindings, stored under `pref_edge_swipes` as rows of `key,DIRECTION,output`. */
class EdgeSwipeBindings(val bindings: List<EdgeSwipeBinding>) {

    fun serialize(): String = bindings.joinToString("|") { b ->
        listOf(b.key, b.direction.name, b.output).joinToString(",") { URLEncoder.encode(it, "UTF-8") }
    }

    companion object {
        /** The bindings when none are stored. */
        val DEFAULT = EdgeSwipeBindings(withEditPageUp(withEditPage(withShiftCase(emptyList()))))

        /** Stored bindings; unreadable entries are dropped, and nothing stored gives [DEFAULT]. */
        fun parse(stored: String?): EdgeSwipeBindings {
            if (stored == null) return DEFAULT
            return EdgeSwipeBindings(stored.split('|').mapNotNull { row ->
                val f = row.split(',')
                if (f.size != 3) return@mapNotNull null
                try {
                    val (key, dir, output) = f.map { URLDecoder.decode(it, "UTF-8") }
                    val d = EdgeSwipeBinding.Direction.entries.firstOrNull { it.name == dir }
                    if (d == null || key.isEmpty() || output.isEmpty()) null else EdgeSwipeBinding(key, d, output)
                } catch (e: IllegalArgumentException) {
                    null
                }
            })
        }

        /** Shift flicked down, right or up recases the word to lower, Title or UPPER. */
        fun withShiftCase(list: List<EdgeSwipeBinding>): List<EdgeSwipeBinding> = list.adding(
            EdgeSwipeBinding("shift", EdgeSwipeBinding.Direction.DOWN, EditorAction.CASE_LOWER.output),
            EdgeSwipeBinding("shift", EdgeSwipeBinding.Direction.RIGHT, EditorAction.CASE_TITLE.output),
            EdgeSwipeBinding("shift", EdgeSwipeBinding.Direction.UP, EditorAction.CASE_UPPER.output),
        )

        /** The mode key flicked right opens the edit page. */
        fun withEditPage(list: List<EdgeSwipeBinding>): List<EdgeSwipeBinding> =
            list.adding(EdgeSwipeBinding("mode", EdgeSwipeBinding.Direction.RIGHT, EditorAction.EDIT_PAGE.output))

        /** The mode key flicked up opens the edit page too. */
        fun withEditPageUp(list: List<EdgeSwipeBinding>): List<EdgeSwipeBinding> =
            list.adding(EdgeSwipeBinding("mode", EdgeSwipeBinding.Direction.UP, EditorAction.EDIT_PAGE.output))

        /** A binding is added only where that key and direction are still free. */
        private fun List<EdgeSwipeBinding>.adding(vararg more: EdgeSwipeBinding): List<EdgeSwipeBinding> =
            more.fold(this) { acc, b -> if (acc.any { it.key == b.key && it.direction == b.direction }) acc else acc + b }

        /**
         * Each letter flicked up types the symbol at its place on the first symbol page, flicked down the one on
         * the second; [explicit] bindings win.
         */
        fun withImplicitAlternates(
            letters: KeyboardLayout,
            explicit: EdgeSwipeBindings,
            pages: List<KeyboardLayout>,
        ): EdgeSwipeBindings {
            val dirs = listOf(EdgeSwipeBinding.Direction.UP, EdgeSwipeBinding.Direction.DOWN)
            val implicit = letters.keys.filter { it.type == KeyType.CHAR && it.output.length == 1 }.flatMap { key ->
                pages.zip(dirs).mapNotNull { (page, dir) ->
                    page.keys.firstOrNull { it.type == KeyType.CHAR && it.covers(key) }
                        ?.let { EdgeSwipeBinding(key.output, dir, it.output) }
                }
            }
            return EdgeSwipeBindings(explicit.bindings.adding(*implicit.toTypedArray()))
        }

        private fun Key.covers(other: Key): Boolean {
            val cx = other.x + other.w / 2
            val cy = other.y + other.h / 2
            return cx >= x && cx < x + w && cy >= y && cy < y + h
        }
    }
}
