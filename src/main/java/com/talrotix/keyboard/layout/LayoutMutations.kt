package com.talrotix.keyboard.layout

import com.talrotix.keyboard.ime.FieldKind
import com.talrotix.keyboard.keys.ActionRow

/** Changes made to a loaded letters page before it is shown. */
object LayoutMutations {

    /** The shift key's popup cells, in [com.talrotix.keyboard.keys.WordCase] order: lower, Title, UPPER. */
    val SHIFT_CASE_CELLS: List<String> =
        listOf(":case_lower", ":case_title", ":case_upper").map { ActionRow.glyphForToken(it)!! }

    /** The shift key offers the case cells. */
    fun withShiftCells(layout: KeyboardLayout): KeyboardLayout =
        layout.copy(keys = layout.keys.map { if (it.type == KeyType.SHIFT) it.copy(alternates = SHIFT_CASE_CELLS) else it })

    /** On address fields the comma key types the field's smart comma and the period key offers the domain endings. */
    fun forField(layout: KeyboardLayout, kind: FieldKind): KeyboardLayout {
        val comma = kind.commaChar
        val endings = kind.domainEndings
        return layout.copy(keys = layout.keys.map {
            when {
                it.id == COMMA_ID && comma != null -> it.copy(label = comma, output = comma, hint = null)
                it.id == PERIOD_ID && endings.isNotEmpty() -> it.copy(alternates = endings + it.alternates)
                else -> it
            }
        })
    }

    /** A row of digits above the letters, which keep their shares of the rest. */
    fun withNumberRow(layout: KeyboardLayout): KeyboardLayout {
        val lettersH = layout.keys.maxOfOrNull { it.y + it.h } ?: 1f
        val rowH = lettersH / ((layout.keys.map { it.y }.distinct().size).coerceAtLeast(1))
        val scale = 1f / (lettersH + rowH)
        val digits = "1234567890".mapIndexed { i, d ->
            Key("num_$d", KeyType.CHAR, "$d", "$d", i * 0.1f, 0f, 0.1f, rowH * scale, alphabet = layout.alphabet)
        }
        return layout.copy(keys = digits + layout.keys.map { it.copy(y = (it.y + rowH) * scale, h = it.h * scale) })
    }

    private const val COMMA_ID = "comma"
    private const val PERIOD_ID = "period"
}
