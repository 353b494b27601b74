package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.layout.KeyboardLayout
import com.talrotix.keyboard.layout.LayoutMutations
import com.talrotix.keyboard.settings.KeyboardConfig

/** The letters page: which bundled board to show, and how the settings and the field change it. */
object AlphaLayouts {

    private const val FALLBACK = "qwerty"

    /** The language's own board when one is bundled, else the chosen arrangement, else qwerty. */
    fun name(config: KeyboardConfig, bundled: Set<String>): String = when {
        config.language in bundled -> config.language
        config.keyArrangement in bundled -> config.keyArrangement
        else -> FALLBACK
    }

    fun build(layout: KeyboardLayout, config: KeyboardConfig, fieldKind: FieldKind): KeyboardLayout {
        val page = LayoutMutations.forField(LayoutMutations.withShiftCells(layout), fieldKind)
        return if (config.numberRow) LayoutMutations.withNumberRow(page) else page
    }

    /** A configured popup cell: a `:token` becomes its action's glyph, text stays text. */
    fun cell(value: String): String = ActionRow.glyphForToken(value) ?: value
}
