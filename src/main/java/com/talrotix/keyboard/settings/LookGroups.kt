package com.talrotix.keyboard.settings

/** Day/night groups on the Look screen: each collapsible header and the block of rows it opens. */
object LookGroups {
    const val DAY_HEADER = "pref_look_day"
    const val NIGHT_HEADER = "pref_look_night"
    /**
     * With night shown, NIGHT_ROWS starts open and DAY_ROWS closed; with night not shown, the
     * reverse.
     */
    const val DAY_ROWS = "pref_look_day_rows"
    const val NIGHT_ROWS = "pref_look_night_rows"

    /** Each collapsible header mapped to the block it opens and closes. */
    val GROUPS: Map<String, String> = mapOf(
        DAY_HEADER to DAY_ROWS,
        NIGHT_HEADER to NIGHT_ROWS,
    )

    /** The night block starts open exactly when night is shown; every other block when it is not. */
    fun startsOpen(rows: String, nightShown: Boolean): Boolean = (rows == NIGHT_ROWS) == nightShown
}
