package com.talrotix.keyboard.keys

/**
 * The character inventory of each supported language, used to expand accented
 * characters.
 *
 * Accents come only from the active languages' own alphabets, so expansion is
 * derived here from each language's letters instead of from a general
 * accent-to-base mapping.
 */
object NativeLetters {

    // Each language's letters, as a single string.
    private val LETTERS: Map<String, String> = mapOf(
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
        "" to "",
    )

    /** The letters of [lang]; "" if unknown. */
    fun of(lang: String): String = LETTERS[lang].orEmpty()

    /** Languages this inventory covers. */
    val languages: Set<String> get() = LETTERS.keys

    /** Every native letter held by [languages], each as a single-character string. */
    fun keptBy(languages: List<String>): Set<String> =
        languages.flatMap { of(it).map { c -> c.toString() } }.toSet()
}
