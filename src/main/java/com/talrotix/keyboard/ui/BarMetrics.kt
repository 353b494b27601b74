package com.talrotix.keyboard.ui

/** The one source of truth for the bar's proportions: everything scales off the bar's actual
 *  pixel height. */
object BarMetrics {
    /** The bar height the tuned look was designed for (dp). */
    const val REFERENCE_DP = 44f

    /** Bar height limits (dp). */
    const val MIN_DP = 24f
    /**
     * Landscape allows a shorter bar; minDp picks between the two floors.
     */
    const val MIN_LANDSCAPE_DP = 16f
    const val MAX_DP = 72f

    /** Sticky-label text size as a fraction of the bar height. */
    const val TEXT_FRACTION = 0.40f

    /** User-chosen label scale, in per-cent (100 = the design size). */
    const val TEXT_PCT_MIN = 60
    const val TEXT_PCT_MAX = 180
    const val TEXT_PCT_DEFAULT = 150

    const val RECENT_TEXT_SCALE = 1.25f

    /**
     * Out-of-range values are clamped, not rejected: 200 becomes 180 and gives 1.8f, and 150 gives
     * 1.5f.
     */
    fun textScale(pct: Int) = pct.coerceIn(TEXT_PCT_MIN, TEXT_PCT_MAX) / 100f

    /** The recent-label scale, clamped to its own per-cent range. */
    fun recentTextScale(pct: Int) = pct.coerceIn(RECENT_PCT_MIN, RECENT_PCT_MAX) / 100f

    const val COMPACT_GAP_FRACTION = 0.75f

    /** User-chosen recent-label scale, in per-cent. */
    const val RECENT_PCT_MIN = 60
    const val RECENT_PCT_MAX = 170
    const val RECENT_PCT_DEFAULT = 150

    /** Px for a geometry constant defined in dp at the reference height — the returned value
     *  carries the bar's size AND the screen's density, so both still apply. */
    fun ornament(dp: Float, heightPx: Float, density: Float): Float =
        dp * density * scale(heightPx, density)

    /** Clamp a per-user bar height (dp) to the allowed range. */
    fun retypeDp(dp: Int) = dp.coerceIn(RETYPE_MIN_DP, RETYPE_MAX_DP)

    fun minDp(landscape: Boolean) = if (landscape) MIN_LANDSCAPE_DP else MIN_DP

    /** Per-user bar height range and default (dp). */
    const val RETYPE_MIN_DP = 24
    /**
     * The per-user range matches MIN_DP and MAX_DP, 24 to 72 dp.
     */
    const val RETYPE_MAX_DP = 72
    const val RETYPE_DEFAULT_DP = 34

    /** Bar height relative to [REFERENCE_DP]; 1.0 when the density gives no usable reference. */
    fun scale(heightPx: Float, density: Float): Float {
        val refPx = density * REFERENCE_DP
        // A zero or negative density would divide by zero or flip the sign, so it falls back to no
        // scaling.
        if (refPx <= 0f) return 1f
        return heightPx / refPx
    }

    /** Sticky-label text size at a given bar height, honouring the user's label scale. */
    fun textSize(heightPx: Float, scale: Float = 1f) = heightPx * TEXT_FRACTION * scale
}
