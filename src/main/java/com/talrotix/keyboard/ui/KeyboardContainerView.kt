package com.talrotix.keyboard.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout

/**
 * The input view: a drag handle, the bar's slot (the bar, or the autofill strip, emoji search strip
 * or clip pane in its place), the board's slot (the keyboard, or the emoji picker in its place) and
 * the bottom gap, over the backdrop image. Dragging the handle resizes the board; the height lands
 * in [onHeightDragged] when the finger lifts.
 */
@SuppressLint("ViewConstructor")
class KeyboardContainerView(
    context: Context,
    val bar: SuggestionBarView,
    val board: View,
    private val onHeightDragged: (Int) -> Unit,
) : LinearLayout(context) {

    private val handle = Handle()
    private val barSlot = FrameLayout(context)
    private val boardSlot = FrameLayout(context)
    private val gap = View(context)
    private var theme = KeyboardTheme.fromResources(context)
    private var minPx = 0
    private var maxPx = Int.MAX_VALUE

    var bottomGap: Int = 0
        set(value) { field = value; gap.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, value) }
    /** The bar's height; while a view is shown over the bar, the slot keeps that view's height if taller. */
    var barHeight: Int = 0
        set(value) { field = value; barSlot.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, barSlotHeight()) }
    var handleHeight: Int = 0
        set(value) { field = value; handle.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, value) }

    init {
        orientation = VERTICAL
        setWillNotDraw(false)
        addView(handle, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        addView(barSlot, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(boardSlot, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(gap, LayoutParams(LayoutParams.MATCH_PARENT, 0))
        put(barSlot, bar, ViewGroup.LayoutParams.MATCH_PARENT)
        board.layoutParams ?: run { board.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) }
        put(boardSlot, board, board.layoutParams.height)
        applyTheme(theme)
    }

    /** Moves [view] into [slot] (from wherever it was), on top of what the slot holds. */
    private fun put(slot: FrameLayout, view: View, heightPx: Int) {
        (view.parent as? ViewGroup)?.removeView(view)
        slot.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx))
        view.visibility = VISIBLE
    }

    private fun remove(view: View?) {
        view ?: return
        (view.parent as? ViewGroup)?.removeView(view)
    }

    /** The emoji picker takes the board's place. */
    fun showEmojiPicker(picker: View, heightPx: Int) {
        put(boardSlot, picker, maxOf(board.height, board.layoutParams?.height ?: 0, heightPx))
        board.visibility = INVISIBLE
    }

    fun hideEmojiPicker(picker: View?) {
        remove(picker)
        board.visibility = VISIBLE
    }

    /** The search strip takes the bar's place, [heightPx] tall. */
    fun showEmojiSearch(view: EmojiSearchView, heightPx: Int) = showOverBar(view, heightPx)
    fun hideEmojiSearch(view: EmojiSearchView?) = hideOverBar(view)
    fun showClipPane(view: View, heightPx: Int) = showOverBar(view, heightPx)
    fun hideClipPane(view: View?) = hideOverBar(view)
    fun showAutofill(view: AutofillStripView) = showOverBar(view, ViewGroup.LayoutParams.MATCH_PARENT)
    fun hideAutofill() {
        for (i in barSlot.childCount - 1 downTo 0) barSlot.getChildAt(i).takeIf { it is AutofillStripView }?.let { hideOverBar(it) }
    }

    private fun showOverBar(view: View, heightPx: Int) {
        put(barSlot, view, heightPx)
        barSlot.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, barSlotHeight())
        (view as? EmojiSearchView)?.theme = theme
        bar.visibility = INVISIBLE
    }

    /** The bar's height, or the topmost over-bar view's height where that is taller. */
    private fun barSlotHeight(): Int {
        val over = barSlot.getChildAt(barSlot.childCount - 1).takeIf { it !== bar }?.layoutParams?.height ?: 0
        return maxOf(over, barHeight)
    }

    private fun hideOverBar(view: View?) {
        remove(view)
        if (barSlot.childCount == 1) {
            bar.visibility = VISIBLE
            barSlot.layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, barHeight)
        }
    }

    fun applyTheme(theme: KeyboardTheme) {
        this.theme = theme
        for (i in 0 until barSlot.childCount) {
            (barSlot.getChildAt(i) as? EmojiSearchView)?.theme = theme
        }
        handle.invalidate()
        invalidate()
    }

    fun setHeightBounds(minPx: Int, maxPx: Int) {
        this.minPx = minPx
        this.maxPx = maxPx
    }

    // ---- backdrop ----

    private var backdrop: Bitmap? = null
    private var crop: FloatArray? = null
    private val backdropPaint = Paint(Paint.FILTER_BITMAP_FLAG)

    /** The image behind everything, [alpha] 0..255, cover-cropped inside [crop] (fractions l,t,r,b) or centred. */
    fun setBackdrop(bitmap: Bitmap?, alpha: Int, crop: FloatArray?) {
        backdrop = bitmap
        this.crop = crop
        backdropPaint.alpha = alpha
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawColor(theme.background)
        val image = backdrop ?: return
        if (width == 0 || height == 0) return
        val s = BackdropCrop.source(crop, image.width, image.height, width, height)
        canvas.drawBitmap(image, Rect(s[0], s[1], s[2], s[3]), Rect(0, 0, width, height), backdropPaint)
    }

    // ---- drag handle ----

    private inner class Handle : View(context) {
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private var startY = 0f
        private var startPx = 0

        override fun onDraw(canvas: Canvas) {
            paint.color = theme.keyHint
            val w = 36f * resources.displayMetrics.density
            val t = height / 2f - 1.5f * resources.displayMetrics.density
            canvas.drawRoundRect(width / 2f - w / 2, t, width / 2f + w / 2, t + 3f * resources.displayMetrics.density, 2f, 2f, paint)
        }

        @SuppressLint("ClickableViewAccessibility")
        override fun onTouchEvent(e: MotionEvent): Boolean {
            val lp = board.layoutParams ?: return false
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> { startY = e.rawY; startPx = if (lp.height > 0) lp.height else board.height }
                MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                    // Dragging up makes the board taller.
                    lp.height = (startPx - (e.rawY - startY)).toInt().coerceIn(minPx, maxOf(minPx, maxPx))
                    board.layoutParams = lp
                    if (e.actionMasked == MotionEvent.ACTION_UP) onHeightDragged(lp.height)
                }
            }
            return true
        }
    }
}
