package com.talrotix.keyboard.keys

/** Letters that are words on their own in a language, so a lone one may take an automatic space. */
object StandaloneLetters {

    private val WORDS: Map<String, String> = mapOf(
        "en" to "ai",
        "fr" to "aày",
        "es" to "aeouy",
        "it" to "aeèio",
        "pt" to "aàeéoó",
        "ro" to "aeoș",
        "nl" to "u",
        "no" to "iåø",
        "pl" to "aiouwz",
        "cs" to "aiksouvz",
        "ru" to "авикосуя",
        "uk" to "авєзійоуя",
    )

    fun isWord(c: Char, language: String): Boolean =
        WORDS[language]?.contains(c.lowercaseChar()) == true
}
