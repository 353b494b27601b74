/*
 * Maps stored tone names to tone numbers and renders an entry in a tone by replacing each
 * lightest-tone modifier in its toned form with the modifier for that tone.
 */
package com.talrotix.keyboard.ui

/**
 * Skin tones, applied by swapping the light modifier in an entry's toned form for the chosen one.
 */
object EmojiTone {
    /** No tone: the plain emoji. */
    const val NONE = 0
    const val DARKEST = 5

    /** The lightest skin tone modifier, U+1F3FB. */
    private const val LIGHT = 0x1F3FB

    /** Stored names of the tones, indexed by tone number. */
    val NAMES = listOf("none", "light", "medium_light", "medium", "medium_dark", "dark")

    /** The tone stored as [name]; an unknown name is [NONE]. */
    fun of(name: String?): Int = NAMES.indexOf(name).coerceAtLeast(NONE)

    /** [entry] in [tone], or its plain form when the emoji has no such variant. */
    fun apply(entry: EmojiCatalog.Entry, tone: Int): String {
        val toned = entry.toned ?: return entry.ch
        // Tone 1 keeps the lightest modifier and tone 5 gives LIGHT + 4; NONE or any number
        // outside 1..5 falls back to the plain emoji.
        if (tone !in (NONE + 1)..DARKEST) return entry.ch
        val light = String(Character.toChars(LIGHT))
        return toned.replace(light, String(Character.toChars(LIGHT - 1 + tone)), ignoreCase = false)
    }
}
