/*
 * Draws a scaled sketch of the keyboard: a label band, then a bar rectangle and a keys rectangle
 * at their stored portrait heights. While the preference is attached it listens to the shared
 * preferences; each change calls notifyChanged, which rebinds it. Rebinding builds a fresh
 * KeyboardConfig for the Sketch view and asks it to measure and draw again. Heights come from
 * KeyboardHeights, and the drawn width and height come from SizePreviewFit.
 */
package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.talrotix.keyboard.R
import com.talrotix.keyboard.ui.SizePreviewFit

/**
 * The Sizes screen's preview: the bar and the keys at the stored portrait sizes, drawn to the
 * screen's scale and fitted into the slot by [SizePreviewFit]. Redrawn whenever a setting changes.
 */
class SizePreviewPreference @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    Preference(context, attrs), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Not persistent and not selectable: it stores no value and shows only a picture.
     */
    init {
        layoutResource = R.layout.preference_size_preview
        isSelectable = false
        isPersistent = false
    }

    override fun onAttached() {
        super.onAttached()
        // Registered only while attached, and unregistered in onDetached, so a detached preference
        // gets no callbacks.
        sharedPreferences?.registerOnSharedPreferenceChangeListener(this)
    }

    override fun onDetached() {
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(this)
        super.onDetached()
    }

    /**
     * Any key change triggers a rebind, even one that does not affect sizes.
     */
    override fun onSharedPreferenceChanged(prefs: SharedPreferences?, key: String?) = notifyChanged()

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        val slot = holder.itemView as FrameLayout
        // The sketch view is reused when the bound slot already holds one; otherwise one is
        // created and added.
        val sketch = slot.getChildAt(0) as? Sketch ?: Sketch(context).also(slot::addView)
        // Without shared preferences the bind stops here and the sketch keeps its old config.
        sketch.config = KeyboardConfig.from(sharedPreferences ?: return, false)
        sketch.requestLayout()
        sketch.invalidate()
    }

    private class Sketch(context: Context) : View(context) {
        var config: KeyboardConfig? = null
        private val metrics = resources.displayMetrics
        private val screenW = metrics.widthPixels.toFloat()
        /**
         * Height of the label strip above the drawing, in px.
         */
        private val band = BAND_DP * metrics.density
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val label = context.getString(R.string.pref_size_portrait_title)

        /** The bar's and the keys' heights on the screen, in px. */
        private fun parts(c: KeyboardConfig): Pair<Float, Float> {
            val letters = KeyboardHeights.targetPx(metrics.heightPixels, metrics.density, c.heightPct)
            // The board's height plus the drag handle and bottom padding, converted from dp to px.
            val keys = KeyboardHeights.boardPx(letters, c.numberRow) + (c.dragHandleDp + c.bottomPadDp) * metrics.density
            return KeyboardHeights.barDp(c.suggestionBarDp, c.recentWords) * metrics.density to keys
        }

        private fun drawW(viewW: Float, c: KeyboardConfig): Float {
            val (bar, keys) = parts(c)
            // The width is capped so the drawn bar and keys stay within MAX_SCREEN_SHARE of the
            // screen height.
            return SizePreviewFit.widthPx(viewW, screenW, bar + keys, band, metrics.heightPixels * SizePreviewFit.MAX_SCREEN_SHARE)
        }

        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Until a config arrives, the view falls back to default measuring.
            val c = config ?: return super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            val viewW = MeasureSpec.getSize(widthMeasureSpec).toFloat()
            val (bar, keys) = parts(c)
            setMeasuredDimension(viewW.toInt(), SizePreviewFit.heightPx(drawW(viewW, c), screenW, bar + keys, band).toInt())
        }

        override fun onDraw(canvas: Canvas) {
            val c = config ?: return
            val drawW = drawW(width.toFloat(), c)
            // Screen px to drawn px; the picture is centred horizontally.
            val scale = drawW / screenW
            val left = (width - drawW) / 2
            val (bar, keys) = parts(c)
            paint.color = LABEL
            paint.textSize = band * 0.6f
            canvas.drawText(label, left, band * 0.75f, paint)
            paint.color = BAR
            canvas.drawRect(left, band, left + drawW, band + bar * scale, paint)
            paint.color = KEYS
            // The keys rectangle starts where the scaled bar ends.
            canvas.drawRect(left, band + bar * scale, left + drawW, band + (bar + keys) * scale, paint)
        }
    }

    private companion object {
        const val BAND_DP = 24f
        const val LABEL = 0xFF888888.toInt()
        const val BAR = 0xFF546E7A.toInt()
        const val KEYS = 0xFF37474F.toInt()
    }
}
