/*
 * Describes a key press with optional ctrl, shift and alt as stored text of the form `combo:` plus
 * plus-joined names, and turns it into an Android key code and meta state for sending. parse reads
 * such text back case-insensitively, accepting only a known key last and distinct known modifiers
 * before it; encode writes the same form.
 */
package com.talrotix.keyboard.keys

import android.view.KeyEvent

/** A key with modifiers, stored as `combo:ctrl+shift+left`. */
data class KeyCombo(val ctrl: Boolean, val shift: Boolean, val alt: Boolean, val key: String) {

    /**
     * Modifiers come out in the fixed order ctrl, shift, alt, so parsing `combo:shift+ctrl+z` and
     * encoding it gives `combo:ctrl+shift+z`.
     */
    fun encode(): String = PREFIX + listOfNotNull(
        "ctrl".takeIf { ctrl }, "shift".takeIf { shift }, "alt".takeIf { alt }, key,
    ).joinToString("+")

    /**
     * getValue throws for a key missing from KEY_CODES; parse and ctrlOf only build combos whose
     * key is in it.
     */
    fun keyCode(): Int = KEY_CODES.getValue(key)

    /**
     * Each modifier sets both its general flag and its left-side flag.
     */
    fun metaState(): Int =
        (if (ctrl) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0) or
            (if (shift) KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON else 0) or
            (if (alt) KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON else 0)

    companion object {
        private const val PREFIX = "combo:"

        // Letters and digits map by offset, e.g. "c" to KEYCODE_A + 2.
        private val KEY_CODES: Map<String, Int> =
            ('a'..'z').associate { it.toString() to KeyEvent.KEYCODE_A + (it - 'a') } +
                ('0'..'9').associate { it.toString() to KeyEvent.KEYCODE_0 + (it - '0') } +
                mapOf(
                    "left" to KeyEvent.KEYCODE_DPAD_LEFT, "right" to KeyEvent.KEYCODE_DPAD_RIGHT,
                    "up" to KeyEvent.KEYCODE_DPAD_UP, "down" to KeyEvent.KEYCODE_DPAD_DOWN,
                    "home" to KeyEvent.KEYCODE_MOVE_HOME, "end" to KeyEvent.KEYCODE_MOVE_END,
                    "pageup" to KeyEvent.KEYCODE_PAGE_UP, "pagedown" to KeyEvent.KEYCODE_PAGE_DOWN,
                    "delete" to KeyEvent.KEYCODE_FORWARD_DEL, "backspace" to KeyEvent.KEYCODE_DEL,
                    "enter" to KeyEvent.KEYCODE_ENTER, "space" to KeyEvent.KEYCODE_SPACE,
                    "tab" to KeyEvent.KEYCODE_TAB, "escape" to KeyEvent.KEYCODE_ESCAPE,
                )

        /** Null for anything that is not a combo spec naming a known key. */
        fun parse(text: String): KeyCombo? {
            if (!text.startsWith(PREFIX, ignoreCase = true)) return null
            val parts = text.substring(PREFIX.length).lowercase().split('+')
            val key = parts.last().takeIf { it in KEY_CODES } ?: return null
            val mods = parts.dropLast(1)
            // Unknown or repeated modifiers, such as `ctrl+ctrl+x`, reject the whole spec.
            if (mods.any { it !in MODIFIERS } || mods.size != mods.toSet().size) return null
            return KeyCombo("ctrl" in mods, "shift" in mods, "alt" in mods, key)
        }

        private val MODIFIERS = setOf("ctrl", "shift", "alt")

        /** Ctrl with [key] (a printable or a key name), or null when the key has no code. */
        fun ctrlOf(key: String): KeyCombo? =
            key.lowercase().takeIf { it in KEY_CODES }?.let { KeyCombo(true, false, false, it) }
    }
}
