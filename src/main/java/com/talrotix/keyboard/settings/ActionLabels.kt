/*
 * Maps an EditorAction to string resource ids in three ways. labelRes names every action, and
 * because its when has no else branch the compiler requires a case for each value. That means a
 * new action cannot be added without a label. noticeRes gives the spacebar's text after an action
 * has been sent. toggleNameRes gives the name used in a toggle's on/off notice. Both of these end
 * in else and return null for each value they do not list, so callers must handle null.
 */
package com.talrotix.keyboard.settings

import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.EditorAction

/** The string resources that name each editor action and its notices. */
object ActionLabels {

    /** The action's name in lists and pick labels. */
    fun labelRes(action: EditorAction): Int = when (action) {
        // Settings, language switching and one-handed mode have their own action_ names.
        EditorAction.SETTINGS -> R.string.action_settings
        EditorAction.NEXT_LANGUAGE -> R.string.action_next_language
        EditorAction.ONE_HANDED -> R.string.action_one_handed
        EditorAction.TOGGLE_AUTOSPACE -> R.string.action_toggle_autospace
        EditorAction.UNDO -> R.string.action_undo
        EditorAction.REDO -> R.string.action_redo
        // These six reuse the chord_kind strings, so they read the same here as they do where
        // chords are named.
        EditorAction.PASTE -> R.string.chord_kind_paste
        EditorAction.COPY -> R.string.chord_kind_copy
        EditorAction.CUT -> R.string.chord_kind_cut
        EditorAction.SELECT_ALL -> R.string.chord_kind_select_all
        EditorAction.RETYPE -> R.string.chord_kind_retype
        EditorAction.EXPANDIFY -> R.string.chord_kind_expandify
        // Date, time and stamp are named as actions; their notices come from noticeRes.
        EditorAction.DATE -> R.string.action_date
        EditorAction.TIME -> R.string.action_time
        EditorAction.STAMP -> R.string.action_stamp
        EditorAction.ENTER -> R.string.action_enter
        EditorAction.COPY_LINE -> R.string.action_copy_line
        EditorAction.CUT_LINE_AFTER -> R.string.action_cut_line_after
        EditorAction.CUT_LINE_BEFORE -> R.string.action_cut_line_before
        EditorAction.CLEAN_LINKS -> R.string.action_clean_links
        EditorAction.TOGGLE_NEXT_WORD -> R.string.action_toggle_next_word
        EditorAction.TOGGLE_RECENT_WORDS -> R.string.action_toggle_recent_words
        EditorAction.TOGGLE_NUMBER_ROW -> R.string.action_toggle_number_row
        EditorAction.TOGGLE_TIDY_SPACES -> R.string.action_toggle_tidy_spaces
        EditorAction.TOGGLE_TYPING_SPEED -> R.string.action_toggle_typing_speed
        EditorAction.TOGGLE_PECK_MODE -> R.string.action_toggle_peck_mode
        // Key-like actions from TAB to BACKSPACE each have a name and, in noticeRes, a notice of
        // their own.
        EditorAction.TAB -> R.string.action_tab
        EditorAction.ESCAPE -> R.string.action_escape
        EditorAction.FORWARD_DELETE -> R.string.action_forward_delete
        EditorAction.HOME -> R.string.action_home
        EditorAction.END -> R.string.action_end
        EditorAction.ARROW_UP -> R.string.action_arrow_up
        EditorAction.ARROW_DOWN -> R.string.action_arrow_down
        EditorAction.ARROW_LEFT -> R.string.action_arrow_left
        EditorAction.ARROW_RIGHT -> R.string.action_arrow_right
        EditorAction.PAGE_UP -> R.string.action_page_up
        EditorAction.PAGE_DOWN -> R.string.action_page_down
        EditorAction.BACKSPACE -> R.string.action_backspace
        EditorAction.CTRL_NEXT -> R.string.action_ctrl_next
        // The three case changes match the shift key's case cells in order: lower, Title, UPPER.
        EditorAction.CASE_LOWER -> R.string.action_case_lower
        EditorAction.CASE_TITLE -> R.string.action_case_title
        EditorAction.CASE_UPPER -> R.string.action_case_upper
        // Dictate, emoji search, the edit page, select mode and clips have names but no notice in
        // noticeRes.
        EditorAction.DICTATE -> R.string.action_dictate
        EditorAction.EMOJI_SEARCH -> R.string.action_emoji_search
        EditorAction.EDIT_PAGE -> R.string.action_edit_page
        EditorAction.SELECT_MODE -> R.string.action_select_mode
        EditorAction.CLIPS -> R.string.action_clips
    }

    /** What the spacebar says once the action has been sent; null for actions that post nothing. */
    fun noticeRes(action: EditorAction): Int? = when (action) {
        // Only the actions listed here post a notice. SETTINGS, NEXT_LANGUAGE, ONE_HANDED, each
        // TOGGLE_ action, CTRL_NEXT, the case changes, DICTATE, EMOJI_SEARCH, EDIT_PAGE,
        // SELECT_MODE and CLIPS fall to else and get null.
        EditorAction.UNDO -> R.string.notice_undo
        EditorAction.REDO -> R.string.notice_redo
        EditorAction.PASTE -> R.string.notice_paste
        EditorAction.COPY -> R.string.notice_copy
        EditorAction.CUT -> R.string.notice_cut
        EditorAction.SELECT_ALL -> R.string.notice_select_all
        EditorAction.RETYPE -> R.string.notice_retype
        // EXPANDIFY's notice is named notice_expand, unlike its label.
        EditorAction.EXPANDIFY -> R.string.notice_expand
        EditorAction.DATE -> R.string.notice_date
        EditorAction.TIME -> R.string.notice_time
        EditorAction.STAMP -> R.string.notice_stamp
        EditorAction.ENTER -> R.string.notice_enter
        EditorAction.COPY_LINE -> R.string.notice_copy_line
        // Both cut-line directions share one notice, so the notice does not tell them apart.
        EditorAction.CUT_LINE_AFTER -> R.string.notice_cut_line
        EditorAction.CUT_LINE_BEFORE -> R.string.notice_cut_line
        EditorAction.CLEAN_LINKS -> R.string.notice_clean_links
        EditorAction.TAB -> R.string.notice_tab
        EditorAction.ESCAPE -> R.string.notice_escape
        EditorAction.FORWARD_DELETE -> R.string.notice_forward_delete
        EditorAction.HOME -> R.string.notice_home
        EditorAction.END -> R.string.notice_end
        EditorAction.ARROW_UP -> R.string.notice_arrow_up
        EditorAction.ARROW_DOWN -> R.string.notice_arrow_down
        EditorAction.ARROW_LEFT -> R.string.notice_arrow_left
        EditorAction.ARROW_RIGHT -> R.string.notice_arrow_right
        EditorAction.PAGE_UP -> R.string.notice_page_up
        EditorAction.PAGE_DOWN -> R.string.notice_page_down
        EditorAction.BACKSPACE -> R.string.notice_backspace
        else -> null
    }

    /** The name a toggle's on/off notice gives it; null for actions that are no toggle. */
    fun toggleNameRes(action: EditorAction): Int? = when (action) {
        // Eight actions get a toggle name: the six TOGGLE_ actions other than TOGGLE_AUTOSPACE,
        // plus CTRL_NEXT and SELECT_MODE. Every other action, TOGGLE_AUTOSPACE included, returns
        // null.
        EditorAction.CTRL_NEXT -> R.string.notice_name_ctrl
        EditorAction.TOGGLE_NEXT_WORD -> R.string.notice_name_next_word
        EditorAction.TOGGLE_NUMBER_ROW -> R.string.notice_name_number_row
        EditorAction.TOGGLE_PECK_MODE -> R.string.notice_name_peck_mode
        EditorAction.TOGGLE_RECENT_WORDS -> R.string.notice_name_recent_words
        EditorAction.SELECT_MODE -> R.string.notice_name_select
        EditorAction.TOGGLE_TIDY_SPACES -> R.string.notice_name_tidy_spaces
        EditorAction.TOGGLE_TYPING_SPEED -> R.string.notice_name_typing_speed
        else -> null
    }
}
