/*
 * Builds and refreshes the emoji search strip: a top bar holding the typed query and a close
 * control, and below it a horizontally scrolling row of result cells. Callers push state through
 * show(), which always refreshes the query text but rebuilds the row only when the result list
 * differs. Picks and closes go straight to the constructor callbacks. Changing theme or
 * overBackdrop reapplies colours and forces the cells to be rebuilt from the remembered query and
 * results.
 */
package com.talrotix.keyboard.ui

import android.content.Context
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrotix.keyboard.R

/**
 * The emoji search strip: the query being typed with a close button, above one sideways-scrolling
 * row of matches.
 */
class EmojiSearchView(
    context: Context,
    rowPx: Int,
    private val onPick: (emoji: String, index: Int) -> Unit,
    private val onClose: () -> Unit,
) : LinearLayout(context) {

    companion object {
        /** Result cells across one screen width. */
        @Deprecated("")
        const val COLUMNS = 8
    }

    /**
     * When true the strip draws no background of its own, so whatever lies behind it shows
     * through.
     */
    var overBackdrop = false
        set(value) { field = value; applyTheme() }

    var theme: KeyboardTheme = KeyboardTheme.fromResources(context)
        set(value) { field = value; applyTheme() }

    private val query = TextView(context)
    private val close = TextView(context)
    private val row = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val rowScroll = HorizontalScrollView(context)
    /**
     * The last arguments to show(), kept so applyTheme can replay them.
     */
    private var shownQuery: String = ""
    private var shownResults: List<String> = emptyList()

    init {
        orientation = VERTICAL

        addView(
            LinearLayout(context).apply {
                orientation = HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL

                query.textSize = 16f
                query.maxLines = 1
                // Truncating at the start keeps the end of a long query, where typing happens,
                // visible.
                query.ellipsize = TextUtils.TruncateAt.START
                query.setPadding(dp(12), 0, dp(8), 0)
                // Zero width with weight 1 lets the query take all the space the close button
                // leaves.
                addView(query, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))

                close.text = "✕"
                close.textSize = 18f
                close.gravity = Gravity.CENTER
                close.contentDescription = context.getString(R.string.emoji_search_close)
                close.setPadding(dp(16), 0, dp(16), 0)
                close.isClickable = true
                close.setOnClickListener { onClose() }
                addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            },
            LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f),
        )

        rowScroll.isHorizontalScrollBarEnabled = false
        rowScroll.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(rowScroll, LayoutParams(LayoutParams.MATCH_PARENT, rowPx))

        applyTheme()
    }

    /** Show [typed], or the hint when it is blank, above a row of [results]. */
    fun show(typed: String, results: List<String>) {
        shownQuery = typed
        query.text =
            if (typed.isBlank()) context.getString(R.string.emoji_search_hint) else typed
        query.setTextColor(if (typed.isBlank()) theme.keyHint else theme.suggestionText)

        // Only rebuild the row when the results change.
        if (results != shownResults) {
            shownResults = results
            row.removeAllViews()
            // Each cell is a fixed fraction of the screen width, at least 1px: a 1080px-wide
            // screen gives 135px cells, and more than COLUMNS results scroll sideways.
            val cell = (resources.displayMetrics.widthPixels / COLUMNS).coerceAtLeast(1)
            results.forEachIndexed { i, e ->
                row.addView(TextView(context).apply {
                    text = e
                    textSize = 28f
                    gravity = Gravity.CENTER
                    setTextColor(theme.keyText)
                    // The pick reports the emoji and its position in the result list.
                    setOnClickListener { onPick(e, i) }
                }, LayoutParams(cell, LayoutParams.MATCH_PARENT))
            }
            // A new list starts scrolled back to its first cell.
            rowScroll.scrollTo(0, 0)
        }
    }

    private fun applyTheme() {
        if (overBackdrop) background = null else setBackgroundColor(theme.suggestionBg)
        close.setTextColor(theme.suggestionText)
        // Cells take the theme's colours when built: forget the shown results so they are rebuilt.
        val results = shownResults
        shownResults = emptyList()
        show(shownQuery, results)
    }

    /**
     * Converts density-independent pixels to whole pixels, truncating any fraction.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()
}
