package com.talrotix.keyboard.settings

object HexColor {

    /**
     * Alpha is forced to full, since only six RGB digits are accepted.
     */
    private const val OPAQUE: Int = 0xFF000000.toInt()

    /**
     * Outcome of parsing a hex-color string. The `#` prefix is optional and whitespace is
     * ignored — `#00aaff`, `00AAFF` and ` 00 aa ff ` are all [Valid]. Only RGB (no alpha channel).
     */
    sealed class Result {
        data class Valid(val color: Int) : Result()
        object Blank : Result()
        data class Invalid(val typed: String) : Result()
    }

    fun parse(raw: CharSequence?): Result {
        // Null or all-whitespace input ends up as Blank.
        val trimmed = raw?.filterNot { it.isWhitespace() }?.toString().orEmpty()
        if (trimmed.isEmpty()) return Result.Blank
        val body = trimmed.removePrefix("#")
        // The per-character check also rejects a sign such as "-0000A", which toInt(16) alone
        // would accept.
        return if (body.length == 6 && body.all { it.digitToIntOrNull(16) != null }) {
            // "00aaff" gives 0xFF00AAFF.
            Result.Valid(OPAQUE or body.toInt(16))
        } else {
            Result.Invalid(trimmed)
        }
    }

    /** Resolve a hex string, falling back to [fallback] when blank or malformed. */
    fun colorOr(raw: String?, fallback: Int): Int {
        val result = parse(raw)
        return if (result is Result.Valid) result.color else fallback
    }

    /** Canonical uppercase display form. */
    fun format(color: Int): String = "#%06X".format(color and 0x00FFFFFF)
}
