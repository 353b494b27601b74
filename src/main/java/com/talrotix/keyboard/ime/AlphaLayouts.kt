package com.talrotix.keyboard.ime

import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.LanguageAccents
import com.talrotix.keyboard.layout.KeyType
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

    /**
     * The shift key gets the case cells, letters the accents of the user's languages (unless the board has its
     * own), the comma and period keys what the field kind asks for, and the number row goes on top when set.
     */
    fun build(layout: KeyboardLayout, config: KeyboardConfig, fieldKind: FieldKind): KeyboardLayout {
        val accented = if (layout.nativeAccents) layout else layout.copy(keys = layout.keys.map { k ->
            val c = k.output.singleOrNull()?.takeIf { k.type == KeyType.CHAR && it.isLetter() }
            if (c == null) k else k.copy(alternates = LanguageAccents.added(k.alternates, c, config.enabledLanguages))
        })
        val page = LayoutMutations.forField(LayoutMutations.withShiftCells(accented), fieldKind)
        return if (config.numberRow) LayoutMutations.withNumberRow(page) else page
    }

    /** A configured popup cell: a `:token` becomes its action's glyph, text stays text. */
    fun cell(value: String): String = ActionRow.glyphForToken(value) ?: value
}
