package com.talrotix.keyboard.layout

/** How the keys sit in landscape. */
enum class LandscapeArrangement {
    /** The row cut in two — thumb clusters against the edges. Also the fallback for an unset
     *  or unknown preference. */
    SPLIT,

    /** One centred block whose rows each stay in one piece. */
    CENTERED,

    /** One full-screen-width layout — each row spanning the whole width. */
    STRETCH;

    /**
     * Matching is exact and case-sensitive, so "Centered" or null falls to SPLIT. Example:
     * appliesTo(false, 720, true) is true, appliesTo(false, 599, true) is false, and with wideToo
     * false only landscape counts.
     */
    companion object {
        /** ≥600 dp counts as a wide screen. */
        const val WIDE_SCREEN_DP = 600

        /** Maps the stored preference value. Anything unknown ⇒ SPLIT. */
        fun fromPref(value: String?): LandscapeArrangement = when (value) {
            "centered" -> CENTERED
            "stretch" -> STRETCH
            else -> SPLIT
        }

        /** Whether the landscape rules apply: always on a landscape keyboard, and — when [wideToo]
         *  is set — on a screen at least [WIDE_SCREEN_DP] wide too. Measured in dp. */
        fun appliesTo(landscape: Boolean, widthDp: Int, wideToo: Boolean): Boolean =
            landscape || (wideToo && widthDp >= WIDE_SCREEN_DP)
    }
}
