package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrotix.keyboard.R
import com.talrotix.keyboard.data.Clip

/**
 * The recent-clips pane: a header with a clear-all on the left and a close button on the
 * right, over a horizontally scrolling row of clip chips. Tapping a chip pastes it, its ✕
 * deletes it. While clips are off, the row shows a one-tap turn-on offer instead.
 */
class ClipPaneView(
    context: Context,
    rowPx: Int,
    private val onPaste: (Clip) -> Unit,
    private val onDelete: (Clip) -> Unit,
    private val onClearAll: () -> Unit,
    private val onClose: () -> Unit,
    private val onTurnOn: () -> Unit,
) : LinearLayout(context) {
    /** Setting it repaints the pane. */
    var theme: KeyboardTheme = KeyboardTheme.fromResources(context)
        set(value) { field = value; applyTheme() }

    /** When true the pane draws no background of its own. */
    var overBackdrop = false
        set(value) { field = value; applyTheme() }

    /** True while the turn-on offer is shown instead of clips. */
    private var offering = false

    private val clearAll = TextView(context)
    private val row = LinearLayout(context).apply { orientation = HORIZONTAL }
    private val rowScroll = HorizontalScrollView(context)
    private val close = TextView(context)

    /** The clip list currently laid out — kept so a theme change can re-render in place. */
    private var shown: List<Clip> = emptyList()

    /**
     * theme and overBackdrop are set by their initializers, which skip the setters, so the first
     * paint comes from the applyTheme call at the end of this block.
     */
    init {
        orientation = VERTICAL
        val header = LinearLayout(context).apply { orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL }
        clearAll.text = context.getString(R.string.clips_clear_all)
        clearAll.textSize = 14f
        clearAll.gravity = Gravity.CENTER_VERTICAL
        clearAll.setPadding(dp(12), 0, dp(12), 0)
        clearAll.isClickable = true
        clearAll.setOnClickListener { onClearAll() }
        close.text = "✕"
        close.textSize = 18f
        close.gravity = Gravity.CENTER
        close.contentDescription = context.getString(R.string.clips_close)
        close.setPadding(dp(16), 0, dp(16), 0)
        close.isClickable = true
        close.setOnClickListener { onClose() }
        header.addView(clearAll, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // This empty view takes weight 1 as a spacer, pushing close to the right edge.
        header.addView(TextView(context), LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        header.addView(close, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        // A zero height with weight 1 gives the header whatever height is left after the fixed
        // rowPx row.
        addView(header, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        rowScroll.isHorizontalScrollBarEnabled = false
        // WRAP_CONTENT lets the row grow wider than the pane, so the scroll view can scroll it.
        rowScroll.addView(row, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        addView(rowScroll, LayoutParams(LayoutParams.MATCH_PARENT, rowPx))
        applyTheme()
    }

    /** Replace the row with a note and a button that turns clips on. */
    fun showOffer() {
        // This flag is set first so any later applyTheme rebuilds the offer, not a clip list.
        offering = true
        shown = emptyList()
        row.removeAllViews()
        // INVISIBLE rather than GONE keeps its space, so the header layout does not shift.
        clearAll.visibility = INVISIBLE // nothing to clear
        val note = TextView(context)
        note.text = context.getString(R.string.clips_off_offer)
        note.textSize = 14f
        note.gravity = Gravity.CENTER_VERTICAL
        note.setPadding(dp(12), 0, dp(12), 0)
        note.setTextColor(theme.keyHint)
        row.addView(note, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        val turnOnBtn = TextView(context)
        turnOnBtn.text = context.getString(R.string.clips_turn_on)
        turnOnBtn.textSize = 14f
        turnOnBtn.gravity = Gravity.CENTER
        turnOnBtn.setPadding(dp(16), 0, dp(16), 0)
        turnOnBtn.setTextColor(theme.keyText)
        turnOnBtn.background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(theme.chip)
        }
        turnOnBtn.isClickable = true
        turnOnBtn.setOnClickListener { onTurnOn() }
        row.addView(turnOnBtn, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT).apply {
            setMargins(dp(4), dp(4), dp(4), dp(4))
        })
        rowScroll.scrollTo(0, 0)
    }

    /**
     * An empty list shows a note and hides clear-all, and every call rebuilds the row from
     * scratch.
     */
    fun show(clips: List<Clip>) {
        offering = false
        shown = clips
        row.removeAllViews()
        clearAll.visibility = if (clips.isEmpty()) INVISIBLE else VISIBLE
        if (clips.isEmpty()) {
            val empty = TextView(context)
            empty.text = context.getString(R.string.clips_empty)
            empty.textSize = 14f
            empty.gravity = Gravity.CENTER_VERTICAL
            empty.setPadding(dp(12), 0, dp(12), 0)
            empty.setTextColor(theme.keyHint)
            row.addView(empty, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
            return
        }
        // Each chip takes two-fifths of the screen width.
        val cellWidth = (resources.displayMetrics.widthPixels * 2 / 5).coerceAtLeast(1)
        // Clips keep the given order; the row opens scrolled back to its start.
        for (clip in clips) {
            row.addView(cell(clip), LayoutParams(cellWidth, LayoutParams.MATCH_PARENT))
        }
        rowScroll.scrollTo(0, 0)
    }

    private fun cell(clip: Clip): LinearLayout {
        val wrap = LinearLayout(context)
        wrap.orientation = HORIZONTAL
        wrap.gravity = Gravity.CENTER_VERTICAL
        wrap.setPadding(dp(4), dp(4), 0, dp(4))
        val chip = TextView(context)
        chip.text = preview(clip.text)
        chip.textSize = 14f
        // Long previews wrap to two lines, then end in an ellipsis.
        chip.maxLines = 2
        chip.ellipsize = TextUtils.TruncateAt.END
        chip.gravity = Gravity.CENTER_VERTICAL
        chip.setPadding(dp(8), 0, dp(4), 0)
        chip.setTextColor(theme.keyText)
        chip.background = GradientDrawable().apply {
            cornerRadius = dp(8).toFloat()
            setColor(theme.chip)
        }
        chip.isClickable = true
        chip.setOnClickListener { onPaste(clip) }
        val trash = TextView(context)
        trash.text = "✕"
        trash.textSize = 14f
        trash.gravity = Gravity.CENTER
        trash.contentDescription = context.getString(R.string.clips_delete)
        trash.setPadding(dp(8), 0, dp(8), 0)
        trash.setTextColor(theme.keyHint)
        trash.isClickable = true
        // Each listener captures its own clip, so a delete acts on that chip's clip, not on a
        // position.
        trash.setOnClickListener { onDelete(clip) }
        wrap.addView(chip, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        wrap.addView(trash, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT))
        return wrap
    }

    /** Repaint the chrome, then rebuild the row from its last state. */
    private fun applyTheme() {
        if (overBackdrop) {
            background = null
        } else {
            setBackgroundColor(theme.suggestionBg)
        }
        clearAll.setTextColor(theme.suggestionText)
        close.setTextColor(theme.suggestionText)
        if (offering) showOffer() else show(shown)
    }

    /**
     * The result is truncated, not rounded: 12 dp at density 2.625 is 31.5, which gives 31 px.
     */
    private fun dp(v: Int) = TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics,
    ).toInt()

    companion object {
        /** Chip labels are preview text: cap the length and collapse whitespace runs so a
         *  multi-line clip reads as one line. */
        private const val PREVIEW_CHARS = 160

        // The cut happens before whitespace is collapsed and trimmed, so a preview can end up
        // shorter than 160 chars; "a\n\n  b" becomes "a b".
        fun preview(text: String): String = text
            .let { if (it.length > PREVIEW_CHARS) it.substring(0, PREVIEW_CHARS) else it }
            .replace(Regex("\\s+"), " ")
            .trim()
    }
}
