/*
 * Shows an emoji pane built from three stacked strips: scrolling tabs, a scrolling grid and a
 * bottom button row. Every change to the theme, tone, recents or chosen tab clears and refills all
 * three strips through rebuild. The grid lists either the recents, unchanged, or the chosen
 * catalog group's entries as assets.shown gives them for the current tone. Taps go out through the
 * constructor callbacks.
 */
package com.talrotix.keyboard.ui

import android.annotation.SuppressLint
import android.content.Context
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.talrotix.keyboard.R

/**
 * The emoji pane: a tab per catalog group plus the recents, a grid of the chosen tab's glyphs in
 * the chosen [tone], and a bottom row with back-to-letters, search and backspace.
 */
@SuppressLint("ViewConstructor")
class EmojiPickerView(
    context: Context,
    private val assets: EmojiAssets,
    private val onPick: (String) -> Unit,
    private val onBackspace: () -> Unit,
    private val onClose: () -> Unit,
    private val onSearch: () -> Unit,
) : LinearLayout(context) {

    /**
     * A property initializer sets the field without running the setter, so rebuild never runs
     * before tabs, grid and bottom exist. Each later assignment rebuilds the whole pane.
     */
    var theme: KeyboardTheme = KeyboardTheme.fromResources(context)
        set(value) { field = value; rebuild() }
    var tone: Int = EmojiTone.NONE
        set(value) { field = value; rebuild() }
    /** The recently used glyphs, most wanted first (picked on this device, so drawn as they are). */
    var recents: List<String> = emptyList()
        set(value) { field = value; rebuild() }

    /** The tab shown: -1 the recents, else a catalog group. */
    private var tab = -1
    private val tabs = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val grid = LinearLayout(context).apply { orientation = VERTICAL }
    private val bottom = LinearLayout(context).apply { orientation = HORIZONTAL }

    init {
        orientation = VERTICAL
        addView(HorizontalScrollView(context).apply { isHorizontalScrollBarEnabled = false; addView(tabs) },
            LayoutParams(LayoutParams.MATCH_PARENT, dp(40)))
        addView(ScrollView(context).apply { addView(grid) }, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
        rebuild()
    }

    /**
     * A tab index with no catalog group gives an empty grid, not an error.
     */
    private fun glyphs(): List<String> =
        if (tab < 0) recents
        else assets.catalog.groups.getOrNull(tab)?.entries?.map { assets.shown(it, tone) }.orEmpty()

    private fun rebuild() {
        setBackgroundColor(theme.background)
        tabs.removeAllViews()
        // The recents tab marks itself as chosen by its text colour. Group tabs mark it by alpha,
        // 1 when chosen and 0.6 otherwise. Tapping any tab stores its index and rebuilds.
        tabs.addView(cell("\uD83D\uDD58", if (tab < 0) theme.suggestionTextPrimary else theme.suggestionText, 20f) { tab = -1; rebuild() }
            .apply { contentDescription = context.getString(R.string.emoji_recent) }, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
        assets.catalog.groups.forEachIndexed { i, g ->
            tabs.addView(cell(g.icon, theme.suggestionText, 20f) { tab = i; rebuild() }
                .apply { contentDescription = g.name; alpha = if (tab == i) 1f else 0.6f }, LayoutParams(dp(48), LayoutParams.MATCH_PARENT))
        }
        grid.removeAllViews()
        // The cells are square and sized from the display width, not the view's width. On a 1080
        // px screen each cell is 1080 / 8 = 135 px.
        val size = (resources.displayMetrics.widthPixels / COLUMNS).coerceAtLeast(1)
        // Rows hold COLUMNS glyphs each, so the last row may be short: 20 glyphs give rows of 8, 8
        // and 4.
        glyphs().chunked(COLUMNS).forEach { line ->
            grid.addView(LinearLayout(context).apply {
                line.forEach { g -> addView(cell(g, theme.keyText, 26f) { onPick(g) }, LayoutParams(size, size)) }
            })
        }
        bottom.removeAllViews()
        bottom.setBackgroundColor(theme.suggestionBg)
        // The weights 1:2:1 give the search button half of the row.
        bottom.addView(cell(context.getString(R.string.emoji_back_to_letters), theme.keyText, 16f) { onClose() }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        bottom.addView(cell("\uD83D\uDD0D", theme.keyText, 18f) { onSearch() }
            .apply { contentDescription = context.getString(R.string.emoji_search) }, LayoutParams(0, LayoutParams.MATCH_PARENT, 2f))
        bottom.addView(cell("\u232B", theme.keyText, 18f) { onBackspace() }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
    }

    private fun cell(label: String, color: Int, sp: Float, onClick: () -> Unit) = TextView(context).apply {
        text = label
        textSize = sp
        gravity = Gravity.CENTER
        setTextColor(color)
        setOnClickListener { onClick() }
    }

    /**
     * The conversion truncates toward zero, so 40 dp at density 2.625 gives 105 px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    private companion object {
        const val COLUMNS = 8
    }
}
