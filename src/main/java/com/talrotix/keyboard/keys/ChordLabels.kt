package com.talrotix.keyboard.keys

/** The display text a chord face shows for a key's argument. */
object ChordLabels {
  /** Characters kept before the ellipsis when an expansion is too long to show whole. */
  const val MAX_TEXT = 3

  /** The bare (non-combo) token → glyph table. */
  private val KEY_GLYPHS: Map<String, String> =
    EditorAction.entries.mapNotNull { action -> SpecialKeys.comboKeyFor(action)?.let { it to ActionRow.glyph(action) } }.toMap() +
      mapOf(
          "backspace" to ActionRow.glyph(EditorAction.BACKSPACE),
          "enter" to ActionRow.glyph(EditorAction.ENTER),
          "space" to "␣",
      )

  /** The label for an argument: an action's glyph, a combo as its glyphs, or the text itself, shortened if long. */
  fun of(expansion: String): String {
    // A token-specific glyph takes precedence over the action's generic glyph.
    EditorAction.of(expansion)?.let { return ActionRow.glyphForToken(expansion) ?: ActionRow.glyph(it) }
    KeyCombo.parse(expansion)?.let { return combination(it) }
    // Up to four characters show whole, since an ellipsis would save nothing; for example, `hello`
    // becomes `hel…`.
    return if (expansion.length <= MAX_TEXT + 1) expansion else expansion.take(MAX_TEXT) + "…"
  }

  private fun combination(combo: KeyCombo): String {
    val modifiers = (if (combo.ctrl) "⌃" else "") + (if (combo.shift) "⇧" else "") + (if (combo.alt) "⌥" else "")
    // Keys without a glyph show uppercased, so `c` shows as `C`.
    val key = KEY_GLYPHS[combo.key] ?: combo.key.uppercase()
    return modifiers + key
  }
}
