package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.Rect
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout

/**
 * The suggestion bar.
 *
 * A LinearLayout with the scrolling pills on the LEFT in a horizontal scroller
 * (they run off-screen, no scrollbar) and the pinned pills on the RIGHT, always
 * visible in their own non-scrolling row. Two mechanisms keep them from
 * overlapping:
 *
 *  • The scroller gets `layout_weight=1` and `row` keeps its wrap-content width,
 *    so ANY row overflow goes ONLY to the right of the scroll view and can never
 *    reach the pinned row.
 *  • An `OnDrawListener` clips each pill to the visible viewport (kept up to
 *    date as the finger scrolls) and sets `clipBounds` only when it changes.
 */
class AutofillStripView(context: Context) : LinearLayout(context) {

    private val row = LinearLayout(context).apply {   // scrolling pills, horizontal
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val scroll = HorizontalScrollView(context).apply {
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER
    }
    private val pinnedRow = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }
    private val gapPx = (4 * context.resources.displayMetrics.density).toInt()
    private val clip = Rect()

    /** When shown over the backdrop, drop the solid bar fill so the image shows
     *  through. Flipping it applies immediately. */
    var overBackdrop = false
        set(value) { field = value; applyTheme() }

    var theme: KeyboardTheme = KeyboardTheme.fromResources(context)
        set(value) { field = value; applyTheme() }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // Horizontal scroller: its own wrap-content child, clipped to its weighted width.
        scroll.addView(row, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        addView(scroll, LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f))
        addView(pinnedRow, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Property initializers do not run custom setters, so the initial theme has to be applied
        // here explicitly.
        applyTheme()
    }

    // --- pill clipping to the scroller's viewport ------------------------------

    // Clip each pill to whatever part of it is inside the scroller's visible
    // viewport, recomputed on every draw (so it tracks scrolling), and touch
    // ONLY the pills whose bounds actually changed. Registered while attached
    // to a window.
    private val clipToScroll = ViewTreeObserver.OnDrawListener { clipScrolling() }
    private fun clipScrolling() {
        for (i in 0 until row.childCount) {
            row.getChildAt(i).let { c ->
                clip.set(scroll.scrollX, scroll.scrollY,
                    scroll.scrollX + scroll.width, scroll.scrollY + scroll.height)
                // Maps the viewport from the scroller's space into the pill's own coordinates,
                // which is the space clipBounds uses.
                scroll.offsetRectIntoDescendantCoords(c, clip)
                // A pill that has never been clipped returns null here, so it is clipped on its
                // first draw. The rect is assigned only on change because setting clipBounds
                // invalidates the view, and doing that from a draw listener on every frame would
                // keep requesting redraws.
                if (clip != c.clipBounds) c.clipBounds = clip
            }
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnDrawListener(clipToScroll)
    }

    override fun onDetachedFromWindow() {
        viewTreeObserver.removeOnDrawListener(clipToScroll)
        super.onDetachedFromWindow()
    }

    /** [scrolling] sits left in the horizontally-scrolling row, [pinned] on the
     *  right where it is always visible. Scroll resets to the start. */
    fun setPills(scrolling: List<View>, pinned: List<View>) {
        row.removeAllViews()
        pinnedRow.removeAllViews()
        scrolling.forEach { add(row, it) }
        pinned.forEach { add(pinnedRow, it) }
        // Runs after both rows are refilled, so a new set always starts scrolled to its first
        // pill.
        scroll.scrollTo(0, 0)
    }

    /** Re-parent a pill into a row, keeping its own width and height; only its
     *  slot and margins are chosen here. */
    private fun add(into: LinearLayout, pill: View) {
        (pill.parent as? ViewGroup)?.removeView(pill)
        // The pill was detached first because addView throws for a view that still has a parent.
        // Only width and height carry over from its old params; margins and gravity are replaced,
        // and missing params fall back to wrap-content.
        val lp = pill.layoutParams
        into.addView(
            pill,
            LayoutParams(lp?.width ?: ViewGroup.LayoutParams.WRAP_CONTENT,
                lp?.height ?: ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER_VERTICAL
                marginStart = gapPx; marginEnd = gapPx
            },
        )
    }

    private fun applyTheme() {
        // A null background leaves the bar fully transparent instead of painting a colour.
        if (overBackdrop) background = null else setBackgroundColor(theme.suggestionBg)
    }
}
