package com.talrotix.keyboard.ui

/** The emoji the user has picked, and the order the picker and the search strip show them in. */
object EmojiRecents {

    data class Use(val emoji: String, val count: Int, val updatedAt: Long)

    /** Glyphs, most used first, then most recent, then by glyph. */
    fun ordered(uses: Collection<Use>): List<String> =
        uses.sortedWith(compareByDescending<Use> { it.count }.thenByDescending { it.updatedAt }.thenBy { it.emoji })
            .map { it.emoji }

    /** The recents, then the [fill] glyphs not already among them. */
    fun strip(recents: List<String>, fill: List<String>): List<String> = (recents + fill).distinct()
}
