/*
 * Splits a pattern string into literal text and field parts, reports what is wrong with a pattern,
 * and renders the parts against a LocalDateTime. scan is the single pass behind both parse and
 * problem: it walks quoted sections, plain symbols and letter runs, and also records whether any
 * run was refused and whether a quote was left open. problem reads those flags and the field list
 * to pick one Problem, and usable turns that into a yes or no. format maps each field through
 * value and keeps no state between calls.
 */
package com.talrotix.keyboard.settings

import java.time.LocalDateTime

/**
 * A tiny, dependency-free date/time pattern mini-language — the renderer behind the "custom"
 * Now choice. A subset of the `java.time` pattern letters, implemented by hand.
 *
 * Fields (the letter REPEATS the width we keep):
 *  • `Y`/`y` year        — `YYYY` 2026 (4-digit), `YY` 26 (2-digit)
 *  • `M`    month        — `M` 6 (not padded), `MM` 06 (zero-padded)
 *  • `D`/`d` day         — `D` 5, `DD` 05
 *  • `H`    24-hour      — `H` 9, `HH` 09
 *  • `h`    12-hour      — `h` 9, `hh` 09 (pair with `A`, else the hour is ambiguous)
 *  • `m`    minute       — `mm` 05 (always a pair: a single `m` is not a field)
 *  • `s`/`S` second      — `ss` 07 (always a pair, like `m`)
 *  • `A`/`a` AM / PM
 *
 * Anything else passes through as literal text — `:`, `-`, `/`, `.`, space, `+`, a comma. The
 * same single-quote escaping `SimpleDateFormat` uses makes a field letter readable as a word:
 * `'YYYY' M` → "YYYY 6".
 *
 * Pure Kotlin, no android imports.
 */
object NowPattern {

    /** One piece of a parsed pattern: either a date/time field or passthrough text. */
    sealed interface Part {
        data class Field(val field: NowField) : Part
        data class Text(val text: String) : Part
    }

    /**
     * Fields ending in 2, and YEAR4, are zero-padded to that width by pad; MONTH, DAY, HOUR and
     * HOUR12 print the bare number.
     */
    enum class NowField {
        YEAR4, YEAR2,
        MONTH2, MONTH,
        DAY2, DAY,
        HOUR2, HOUR,
        HOUR12_2, HOUR12,
        MINUTE2, SECOND2,
        AM_PM,
    }

    /**
     * What is wrong with a pattern, or null when it is usable. A field-less pattern is refused:
     * the renderer would echo a literal instead of reading the clock.
     */
    fun problem(pattern: String): Problem? {
        // Checks run in a fixed order and the first match wins, so a blank pattern reports EMPTY
        // rather than NO_FIELD, and OPEN_QUOTE shows only when no earlier check fired.
        if (pattern.isBlank()) return Problem.EMPTY
        val scan = scan(pattern)
        val fields = scan.parts.filterIsInstance<Part.Field>().map { it.field }
        if (fields.isEmpty()) return Problem.NO_FIELD
        // Greedy reading refuses a whole run it cannot decode, so the letters show up as text.
        if (scan.strayLetters) return Problem.LETTERS_AS_TEXT
        // Example: "h:mm" yields HOUR12 and MINUTE2 with no AM_PM, so this returns
        // TWELVE_HOUR_NO_MARK; "h:mm a" passes.
        if ((NowField.HOUR12 in fields || NowField.HOUR12_2 in fields) &&
            NowField.AM_PM !in fields
        ) {
            return Problem.TWELVE_HOUR_NO_MARK
        }
        if (scan.openQuote) return Problem.OPEN_QUOTE
        return null
    }

    enum class Problem(val blocking: Boolean) {
        /** Nothing to render. */
        EMPTY(blocking = true),

        /** Refused outright: the pattern has no field to read the clock with. */
        NO_FIELD(blocking = true),

        /** Applied, but reads as the pattern plus extra text the user did not type. */
        LETTERS_AS_TEXT(blocking = false),

        /** Applied, but the hour is ambiguous (`9` morning and evening alike). */
        TWELVE_HOUR_NO_MARK(blocking = false),

        /** A quoted section never ends, so everything after it is read as literal. */
        OPEN_QUOTE(blocking = false),
    }

    /**
     * A null problem and a non-blocking one both compare unequal to true, so only EMPTY and
     * NO_FIELD make a pattern unusable.
     */
    fun usable(pattern: String): Boolean = problem(pattern)?.blocking != true

    /**
     * Result of one scan: the parts exactly as parse returns them, plus the two flags that only
     * problem consults.
     */
    private class Scan(val parts: List<Part>, val strayLetters: Boolean, val openQuote: Boolean)

    /**
     * Split a pattern into literal text and fields. Runs of letters are read GREEDILY to their end
     * and then decoded, so a run the mini-language doesn't know (`H:MMmm`, three in a row…) is
     * REFUSED WHOLE and passed through as text — never half-rendered.
     */
    fun parse(pattern: String): List<Part> = scan(pattern).parts

    private fun scan(pattern: String): Scan {
        val parts = mutableListOf<Part>()
        var strayLetters = false
        var openQuote = false
        val text = StringBuilder()
        var i = 0
        // Literal characters build up in text across quotes, plain symbols and refused runs, so
        // neighbouring literals become one Text part; flush runs only before fields are added and
        // at the end.
        fun flush() {
            if (text.isNotEmpty()) parts += Part.Text(text.toString())
            text.setLength(0)
        }
        while (i < pattern.length) {
            val c = pattern[i]
            // `''` is a literal quote; `'...'` is literal text (and shields letters like Y).
            if (c == '\'') {
                // Outside a quoted section, a doubled quote is one literal quote and opens no
                // section.
                if (i + 1 < pattern.length && pattern[i + 1] == '\'') {
                    text.append('\'')
                    i += 2
                    continue
                }
                var end = i + 1
                var closed = false
                while (end < pattern.length) {
                    if (pattern[end] == '\'') {
                        // Inside a section a doubled quote is also one literal quote, so "'it''s'"
                        // yields the text it's.
                        if (end + 1 < pattern.length && pattern[end + 1] == '\'') {
                            text.append('\'')
                            end += 2
                            continue
                        }
                        closed = true
                        break
                    }
                    text.append(pattern[end])
                    end++
                }
                // An unterminated quote reads the rest as literal text, and is flagged.
                if (!closed) openQuote = true
                // When the quote is unclosed, end equals the length, so i moves past the end and
                // the outer loop stops.
                i = end + 1
                continue
            }
            if (!c.isLetter()) {
                text.append(c)
                i++
                continue
            }
            var end = i + 1
            // A run is every consecutive letter of any case or kind, so "YYYYMMDD" is read as one
            // run.
            while (end < pattern.length && pattern[end].isLetter()) end++
            // Split the WHOLE run into fields before choosing any of them, and refuse the whole
            // run if any letter is unknown.
            val run = mutableListOf<NowField>()
            var j = i
            while (j < end) {
                var len = 1
                // Sub-runs group identical characters only; case matters, so "Yy" is two runs of
                // length one and fails.
                while (j + len < end && pattern[j + len] == pattern[j]) len++
                val field = fieldOf(pattern[j], len)
                if (field == null) {
                    // Example: "YYYYMMMDD" reads YEAR4, then "MMM" has no field, so the list is
                    // cleared and all nine letters go to text.
                    run.clear()
                    break
                }
                run += field
                j += len
            }
            if (run.isEmpty()) {
                // Unknown letters pass through as literal text - and are FLAGGED, because usually
                // it is not the intended literal at all (`MMMM` is not a field).
                text.append(pattern, i, end)
                strayLetters = true
            } else {
                flush()
                run.forEach { parts += Part.Field(it) }
            }
            i = end
        }
        flush()
        return Scan(parts, strayLetters, openQuote)
    }

    /**
     * Null for any letter or run length outside this table, which is what makes scan refuse the
     * whole run.
     */
    private fun fieldOf(c: Char, run: Int): NowField? = when (c) {
        'Y', 'y' -> when (run) { 4 -> NowField.YEAR4; 2 -> NowField.YEAR2; else -> null }
        'M' -> when (run) { 2 -> NowField.MONTH2; 1 -> NowField.MONTH; else -> null }
        'D', 'd' -> when (run) { 2 -> NowField.DAY2; 1 -> NowField.DAY; else -> null }
        'H' -> when (run) { 2 -> NowField.HOUR2; 1 -> NowField.HOUR; else -> null }
        'h' -> when (run) { 2 -> NowField.HOUR12_2; 1 -> NowField.HOUR12; else -> null }
        // `m`/`s` demand the pair (see the class doc); `S`/`s` both read as seconds.
        'm' -> when (run) { 2 -> NowField.MINUTE2; else -> null }
        'S', 's' -> when (run) { 2 -> NowField.SECOND2; else -> null }
        'A', 'a' -> when (run) { 1 -> NowField.AM_PM; else -> null }
        else -> null
    }

    /**
     * Render [pattern] for [at]. Pure — the same instant always prints the same string.
     */
    fun format(pattern: String, at: LocalDateTime): String = format(parse(pattern), at)

    /**
     * Render already-parsed [parts].
     */
    fun format(parts: List<Part>, at: LocalDateTime): String = buildString {
        for (part in parts) {
            when (part) {
                is Part.Text -> append(part.text)
                is Part.Field -> append(value(part.field, at))
            }
        }
    }

    private fun value(f: NowField, at: LocalDateTime): String = when (f) {
        NowField.YEAR4 -> pad(at.year, 4)
        // floorMod keeps the result in 0..99: 2026 gives 26, and 2005 gives 5, padded to "05".
        NowField.YEAR2 -> pad(Math.floorMod(at.year, 100), 2)
        NowField.MONTH2 -> pad(at.monthValue, 2)
        NowField.MONTH -> at.monthValue.toString()
        NowField.DAY2 -> pad(at.dayOfMonth, 2)
        NowField.DAY -> at.dayOfMonth.toString()
        NowField.HOUR2 -> pad(at.hour, 2)
        NowField.HOUR -> at.hour.toString()
        NowField.HOUR12_2 -> pad(twelve(at.hour), 2)
        NowField.HOUR12 -> twelve(at.hour).toString()
        NowField.MINUTE2 -> pad(at.minute, 2)
        NowField.SECOND2 -> pad(at.second, 2)
        // Hours 0 to 11 print AM, 12 to 23 print PM.
        NowField.AM_PM -> if (at.hour < 12) "AM" else "PM"
    }

    /**
     * Maps 0..23 onto 1..12: 0 and 12 both give 12, and 13 gives 1.
     */
    private fun twelve(hour: Int): Int = hour.rem(12).let { if (it == 0) 12 else it }

    /**
     * padStart only adds zeros; a number already wider than width is printed whole.
     */
    private fun pad(n: Int, width: Int): String = n.toString().padStart(width, '0')
}
