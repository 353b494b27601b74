package com.talrotix.keyboard.settings

import com.talrotix.keyboard.ui.BarMetrics
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/** Height maths for the keyboard: the letter rows as a percent of the screen, the bar and panes in dp. */
object KeyboardHeights {

    /** The letter rows are never shorter than this (dp), unless the screen allows less. */
    private const val MIN_LETTER_DP = 120f

    /** The letter rows take at most this share of the screen height. */
    private const val MAX_SHARE = 0.5f

    /** The number row's height as a share of the letter rows. */
    private const val NUMBER_ROW_SHARE = 0.25f

    fun maxPx(screenHeightPx: Int): Int = (screenHeightPx * MAX_SHARE).roundToInt()

    fun minPx(screenHeightPx: Int, density: Float): Int =
        min((MIN_LETTER_DP * density).roundToInt(), maxPx(screenHeightPx))

    /** The letter rows' height for [pct] percent of the screen height, within [minPx]..[maxPx]. */
    fun targetPx(screenHeightPx: Int, density: Float, pct: Int): Int =
        (screenHeightPx * pct / 100f).roundToInt()
            .coerceIn(minPx(screenHeightPx, density), maxPx(screenHeightPx))

    /** The inverse of [targetPx] inside the clamp. */
    fun pctFor(letterPx: Int, screenHeightPx: Int): Int =
        if (screenHeightPx <= 0) 0 else (letterPx * 100f / screenHeightPx).roundToInt()

    /** The board's height: the letter rows plus the number row when it is on. */
    fun boardPx(letterPx: Int, numberRow: Boolean): Int =
        if (numberRow) (letterPx * (1 + NUMBER_ROW_SHARE)).roundToInt() else letterPx

    /** The inverse of [boardPx]. */
    fun letterPx(boardPx: Int, numberRow: Boolean): Int =
        if (numberRow) (boardPx / (1 + NUMBER_ROW_SHARE)).roundToInt() else boardPx

    /** Recent words make the bar half again as tall. */
    fun barDp(suggestionBarDp: Float, recentWords: Boolean): Float =
        if (recentWords) suggestionBarDp * 1.5f else suggestionBarDp

    /**
     * The emoji search, emoji picker and clip pane strips' height: a header the bar's height, at least the design
     * height, over the 52 dp row of results or clips that EmojiSearchMode and ClipKeeper build.
     */
    fun emojiSearchDp(suggestionBarDp: Float): Float = max(suggestionBarDp, BarMetrics.REFERENCE_DP) + 52f

    /** Sizes of an autofill chip, in px. */
    data class PillSize(val minWidth: Int, val maxWidth: Int, val height: Int)

    /** One-row chips three quarters of the bar tall, up to half the screen wide. */
    fun autofillPillPx(suggestionBarDp: Float, screenWidthPx: Int, density: Float): PillSize {
        val height = (suggestionBarDp * 0.75f * density).roundToInt()
        return PillSize(min(height * 2, screenWidthPx / 2), screenWidthPx / 2, height)
    }
}
