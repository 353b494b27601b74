/*
 * Draws bundled vector glyphs for editor actions onto a canvas, and maps glyph symbols back to
 * actions. resOf picks a drawable resource for each action. draw loads that resource once, keeps
 * the mutated copy keyed by resource id, re-tints it only when the colour differs from the last
 * one applied, and centres it in a square of the requested edge. The two caches are plain HashMaps
 * shared by every draw call on an instance.
 */
package com.talrotix.keyboard.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.EditorAction

/**
 * Vector glyphs for editor actions, drawn on function keys.
 *
 * Drawables are cached and mutated once, then re-tinted only when the requested colour changes.
 */
class GlyphIcons(private val context: Context) {

    /**
     * Holds mutated copies, so setting a tint here does not change the drawable's shared constant
     * state used elsewhere.
     */
    private val drawables = HashMap<Int, Drawable>()
    /**
     * Last colour applied to each cached drawable, keyed by the same resource id as drawables.
     */
    private val tints = HashMap<Int, Int>()

    /**
     * Draws [action]'s glyph centred at ([cx], [cy]) with edge [size]; `false` when there is no
     * glyph to draw for it.
     */
    fun draw(canvas: Canvas, action: EditorAction?, cx: Float, cy: Float, size: Float, color: Int): Boolean {
        // Actions that resOf maps to null return false here, before any loading or caching
        // happens.
        val res = action?.let { resOf(it) } ?: return false
        // On a cache miss the drawable is loaded and mutated. If getDrawable yields null, nothing
        // is cached and false is returned, so the next call tries the load again.
        val drawable = drawables[res]
            ?: ContextCompat.getDrawable(context, res)?.mutate()?.also { drawables[res] = it }
            ?: return false
        // Tints only when no colour is recorded or the recorded one differs. For example, drawing
        // white twice tints once, and a later red draw tints again.
        tints[res]?.takeIf { it == color } ?: run {
            drawable.setTint(color)
            tints[res] = color
        }
        // For cx=100, cy=50, size=24, half is 12 and the bounds are (88, 38, 112, 62). toInt
        // truncates, so fractional centres can shift the glyph by under a pixel.
        val half = size / 2f
        drawable.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
        drawable.draw(canvas)
        return true
    }

    /**
     * These lookups need no Context. associateBy keeps the last action when two actions share a
     * glyph symbol.
     */
    companion object {
        /** Glyph edge relative to the text size. */
        const val SIZE_OVER_TEXT = 1.2f

        /** Glyph symbol → action. */
        private val BY_SYMBOL: Map<String, EditorAction> =
            EditorAction.entries.associateBy { ActionRow.glyph(it) }

        /** The action whose glyph is [symbol] (a trailing U+2060 word joiner is ignored). */
        fun actionOfSymbol(symbol: String): EditorAction? =
            BY_SYMBOL[symbol.removeSuffix(ActionRow.ACTION_MARK.toString())]

        /** The bundled glyph for [action], or null when it has none. */
        fun resOf(action: EditorAction): Int? = when (action) {
            // The when has no else branch, so adding an EditorAction entry fails to compile until
            // it is mapped here or listed with the null cases.
            EditorAction.SETTINGS -> R.drawable.ic_action_settings
            EditorAction.NEXT_LANGUAGE -> R.drawable.ic_action_language
            EditorAction.ONE_HANDED -> R.drawable.ic_action_dock_to_left
            EditorAction.TOGGLE_AUTOSPACE -> R.drawable.ic_action_space_bar
            EditorAction.UNDO -> R.drawable.ic_action_undo
            EditorAction.REDO -> R.drawable.ic_action_redo
            EditorAction.PASTE -> R.drawable.ic_action_content_paste
            EditorAction.COPY -> R.drawable.ic_action_content_copy
            EditorAction.CUT -> R.drawable.ic_action_content_cut
            EditorAction.SELECT_ALL -> R.drawable.ic_action_select_all
            EditorAction.RETYPE -> R.drawable.ic_action_refresh
            EditorAction.EXPANDIFY -> R.drawable.ic_action_keyboard_double_arrow_right
            EditorAction.DATE -> R.drawable.ic_action_calendar_today
            EditorAction.TIME -> R.drawable.ic_action_schedule
            EditorAction.STAMP -> R.drawable.ic_action_calendar_clock
            EditorAction.ENTER -> R.drawable.ic_action_keyboard_return
            EditorAction.COPY_LINE -> R.drawable.ic_action_copy_all
            EditorAction.CUT_LINE_AFTER -> R.drawable.ic_action_cut_line_after
            EditorAction.CUT_LINE_BEFORE -> R.drawable.ic_action_cut_line_before
            EditorAction.CLEAN_LINKS -> R.drawable.ic_action_link_off
            EditorAction.TOGGLE_NEXT_WORD -> R.drawable.ic_action_next_plan
            EditorAction.TOGGLE_RECENT_WORDS -> R.drawable.ic_action_history
            EditorAction.TOGGLE_NUMBER_ROW -> R.drawable.ic_action_123
            EditorAction.TOGGLE_TIDY_SPACES -> R.drawable.ic_action_compress
            EditorAction.TOGGLE_TYPING_SPEED -> R.drawable.ic_action_speed
            EditorAction.TOGGLE_PECK_MODE -> R.drawable.ic_action_touch_app
            EditorAction.TAB -> R.drawable.ic_action_keyboard_tab
            EditorAction.FORWARD_DELETE -> R.drawable.ic_action_forward_delete
            EditorAction.HOME -> R.drawable.ic_action_first_page
            EditorAction.END -> R.drawable.ic_action_last_page
            EditorAction.ARROW_UP -> R.drawable.ic_action_arrow_upward
            EditorAction.ARROW_DOWN -> R.drawable.ic_action_arrow_downward
            EditorAction.ARROW_LEFT -> R.drawable.ic_action_arrow_back
            EditorAction.ARROW_RIGHT -> R.drawable.ic_action_arrow_forward
            EditorAction.PAGE_UP -> R.drawable.ic_action_keyboard_double_arrow_up
            EditorAction.PAGE_DOWN -> R.drawable.ic_action_keyboard_double_arrow_down
            EditorAction.BACKSPACE -> R.drawable.ic_action_backspace
            EditorAction.CTRL_NEXT -> R.drawable.ic_action_keyboard_control_key
            EditorAction.DICTATE -> R.drawable.ic_action_mic
            EditorAction.EMOJI_SEARCH -> R.drawable.ic_action_search
            EditorAction.EDIT_PAGE -> R.drawable.ic_action_open_with
            EditorAction.SELECT_MODE -> R.drawable.ic_action_select
            EditorAction.CLIPS -> R.drawable.ic_action_assignment
            // These actions have no bundled glyph, so draw returns false for them.
            EditorAction.ESCAPE,
            EditorAction.CASE_LOWER,
            EditorAction.CASE_TITLE,
            EditorAction.CASE_UPPER -> null
        }
    }
}
