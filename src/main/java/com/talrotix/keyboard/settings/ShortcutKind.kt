package com.talrotix.keyboard.settings

import androidx.annotation.StringRes
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.KeyCombo

/** What a shortcut cell sends: typed text, Ctrl with a key, Shift+Tab, or an editor action. */
sealed interface ShortcutKind {
    object Text : ShortcutKind
    object CtrlKey : ShortcutKind
    object ShiftTab : ShortcutKind
    data class Action(val action: EditorAction) : ShortcutKind
}

/** The kinds a shortcut editor offers, and how a cell's stored output maps to a kind and its text. */
object ShortcutKinds {

    private val SHIFT_TAB = KeyCombo(false, true, false, "tab")

    /** The kinds for an edit-page key; the page's own key cannot sit on it. */
    val editPage: List<ShortcutKind> = listOf(ShortcutKind.Text, ShortcutKind.CtrlKey, ShortcutKind.ShiftTab) +
        EditorAction.entries.filter { it != EditorAction.EDIT_PAGE }.map { ShortcutKind.Action(it) }

    /** The kind and field text of a stored [output]; null (a new key) is empty text. */
    fun decode(output: String?): Pair<ShortcutKind, String> {
        if (output == null) return ShortcutKind.Text to ""
        EditorAction.of(output)?.let { return ShortcutKind.Action(it) to "" }
        val combo = KeyCombo.parse(output)
        return when {
            combo == SHIFT_TAB -> ShortcutKind.ShiftTab to ""
            combo != null && combo == KeyCombo.ctrlOf(combo.key) -> ShortcutKind.CtrlKey to combo.key
            else -> ShortcutKind.Text to output
        }
    }

    /** The output to store, or null when there is nothing that can be sent. */
    fun encode(kind: ShortcutKind, text: String): String? = when (kind) {
        ShortcutKind.Text -> text.takeIf { it.isNotEmpty() }
        ShortcutKind.CtrlKey -> KeyCombo.ctrlOf(text.trim())?.encode()
        ShortcutKind.ShiftTab -> SHIFT_TAB.encode()
        is ShortcutKind.Action -> kind.action.output
    }

    @StringRes
    fun labelRes(kind: ShortcutKind): Int = when (kind) {
        ShortcutKind.Text -> R.string.chord_kind_text
        ShortcutKind.CtrlKey -> R.string.chord_kind_combo
        ShortcutKind.ShiftTab -> R.string.chord_kind_shift_tab
        is ShortcutKind.Action -> ActionLabels.labelRes(kind.action)
    }

    /** Only text and Ctrl keys carry a value to type. */
    fun usesField(kind: ShortcutKind): Boolean = kind == ShortcutKind.Text || kind == ShortcutKind.CtrlKey

    @StringRes
    fun hintRes(kind: ShortcutKind, @StringRes fallback: Int): Int =
        if (kind == ShortcutKind.CtrlKey) R.string.combo_key_hint else fallback
}
