package com.talrotix.keyboard.engine

import java.text.Normalizer

/**
 * Strips accents so typed text compares with written words. It runs before alphabet encoding and
 * knows no language, so letters that are alphabet letters of their own (й, ї, ؤ, ئ) are kept.
 */
object AccentFolder {
    /** Letters with a decomposition that [Alphabet] treats as letters of their own. */
    private const val KEEP = "йЙїЇؤئ"

    /** Letters without a Unicode decomposition, and their base letters. */
    private val BASES = mapOf(
        'ø' to "o", 'Ø' to "O", 'æ' to "ae", 'Æ' to "AE", 'œ' to "oe", 'Œ' to "OE", 'ß' to "ss",
        'ł' to "l", 'Ł' to "L", 'đ' to "d", 'Đ' to "D", 'ð' to "d", 'Ð' to "D", 'þ' to "th",
        'Þ' to "Th", 'ı' to "i", 'ґ' to "г", 'Ґ' to "Г",
    )

    fun fold(s: String): String {
        if (s.all { it.code < 0x80 }) return s
        val out = StringBuilder(s.length)
        for (c in s) out.append(foldChar(c))
        return out.toString()
    }

    private fun foldChar(c: Char): String {
        if (c.code < 0x80 || c in KEEP) return c.toString()
        BASES[c]?.let { return it }
        val d = Normalizer.normalize(c.toString(), Normalizer.Form.NFD)
        return d.filter { Character.getType(it) != Character.NON_SPACING_MARK.toInt() }
    }

    /** The codes of the base letters of [text]'s accented letters, or null when it has none. */
    fun accentedLetterCodes(text: String, alphabet: Alphabet): List<Int>? {
        val codes = ArrayList<Int>()
        for (c in text.lowercase()) {
            val base = foldChar(c)
            if (base == c.toString() || base.isEmpty()) continue
            val code = alphabet.codeOf(base[0])
            if (code >= 0) codes += code
        }
        return codes.ifEmpty { null }
    }
}
