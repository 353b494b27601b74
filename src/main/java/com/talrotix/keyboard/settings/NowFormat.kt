package com.talrotix.keyboard.settings

import java.time.LocalDateTime

/** How the `now` value is rendered: [Phone] for the default format, [Pattern] for a custom pattern. */
sealed interface NowFormat {
    /** The default format, used without a custom pattern. */
    object Phone : NowFormat

    /**
     * Parsed once at construction by [NowPattern]. Equality, copies and the string form go by
     * [pattern] alone; [parts] is derived from it.
     */
    data class Pattern(val pattern: String) : NowFormat {
        val parts: List<NowPattern.Part> = NowPattern.parse(pattern)

        /**
         * Uses the parts parsed at construction, so repeated formatting never parses the pattern
         * again.
         */
        fun format(at: LocalDateTime): String = NowPattern.format(parts, at)
    }
}
