package com.talrotix.keyboard.settings

import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.keys.EditorAction.*

/** The string resources that name each editor action and its notices. */
object ActionLabels {

    /** The action's name in lists and pick labels. */
    fun labelRes(action: EditorAction): Int = when (action) {
        SETTINGS -> R.string.action_settings
        NEXT_LANGUAGE -> R.string.action_next_language
        ONE_HANDED -> R.string.action_one_handed
        TOGGLE_AUTOSPACE -> R.string.action_toggle_autospace
        UNDO -> R.string.action_undo
        REDO -> R.string.action_redo
        PASTE -> R.string.chord_kind_paste
        COPY -> R.string.chord_kind_copy
        CUT -> R.string.chord_kind_cut
        SELECT_ALL -> R.string.chord_kind_select_all
        RETYPE -> R.string.chord_kind_retype
        EXPANDIFY -> R.string.chord_kind_expandify
        DATE -> R.string.action_date
        TIME -> R.string.action_time
        STAMP -> R.string.action_stamp
        ENTER -> R.string.action_enter
        COPY_LINE -> R.string.action_copy_line
        CUT_LINE_AFTER -> R.string.action_cut_line_after
        CUT_LINE_BEFORE -> R.string.action_cut_line_before
        CLEAN_LINKS -> R.string.action_clean_links
        TOGGLE_NEXT_WORD -> R.string.action_toggle_next_word
        TOGGLE_RECENT_WORDS -> R.string.action_toggle_recent_words
        TOGGLE_NUMBER_ROW -> R.string.action_toggle_number_row
        TOGGLE_TIDY_SPACES -> R.string.action_toggle_tidy_spaces
        TOGGLE_TYPING_SPEED -> R.string.action_toggle_typing_speed
        TOGGLE_PECK_MODE -> R.string.action_toggle_peck_mode
        TAB -> R.string.action_tab
        ESCAPE -> R.string.action_escape
        FORWARD_DELETE -> R.string.action_forward_delete
        HOME -> R.string.action_home
        END -> R.string.action_end
        ARROW_UP -> R.string.action_arrow_up
        ARROW_DOWN -> R.string.action_arrow_down
        ARROW_LEFT -> R.string.action_arrow_left
        ARROW_RIGHT -> R.string.action_arrow_right
        PAGE_UP -> R.string.action_page_up
        PAGE_DOWN -> R.string.action_page_down
        BACKSPACE -> R.string.action_backspace
        CTRL_NEXT -> R.string.action_ctrl_next
        CASE_LOWER -> R.string.action_case_lower
        CASE_TITLE -> R.string.action_case_title
        CASE_UPPER -> R.string.action_case_upper
        DICTATE -> R.string.action_dictate
        EMOJI_SEARCH -> R.string.action_emoji_search
        EDIT_PAGE -> R.string.action_edit_page
        SELECT_MODE -> R.string.action_select_mode
        CLIPS -> R.string.action_clips
    }

    /** What the spacebar says once the action has been sent; null for actions that post nothing. */
    fun noticeRes(action: EditorAction): Int? = when (action) {
        UNDO -> R.string.notice_undo
        REDO -> R.string.notice_redo
        PASTE -> R.string.notice_paste
        COPY -> R.string.notice_copy
        CUT -> R.string.notice_cut
        SELECT_ALL -> R.string.notice_select_all
        RETYPE -> R.string.notice_retype
        EXPANDIFY -> R.string.notice_expand
        DATE -> R.string.notice_date
        TIME -> R.string.notice_time
        STAMP -> R.string.notice_stamp
        ENTER -> R.string.notice_enter
        COPY_LINE -> R.string.notice_copy_line
        CUT_LINE_AFTER -> R.string.notice_cut_line
        CUT_LINE_BEFORE -> R.string.notice_cut_line
        CLEAN_LINKS -> R.string.notice_clean_links
        TAB -> R.string.notice_tab
        ESCAPE -> R.string.notice_escape
        FORWARD_DELETE -> R.string.notice_forward_delete
        HOME -> R.string.notice_home
        END -> R.string.notice_end
        ARROW_UP -> R.string.notice_arrow_up
        ARROW_DOWN -> R.string.notice_arrow_down
        ARROW_LEFT -> R.string.notice_arrow_left
        ARROW_RIGHT -> R.string.notice_arrow_right
        PAGE_UP -> R.string.notice_page_up
        PAGE_DOWN -> R.string.notice_page_down
        BACKSPACE -> R.string.notice_backspace
        else -> null
    }

    /** The name a toggle's on/off notice gives it; null for actions that are no toggle. */
    fun toggleNameRes(action: EditorAction): Int? = when (action) {
        CTRL_NEXT -> R.string.notice_name_ctrl
        TOGGLE_NEXT_WORD -> R.string.notice_name_next_word
        TOGGLE_NUMBER_ROW -> R.string.notice_name_number_row
        TOGGLE_PECK_MODE -> R.string.notice_name_peck_mode
        TOGGLE_RECENT_WORDS -> R.string.notice_name_recent_words
        SELECT_MODE -> R.string.notice_name_select
        TOGGLE_TIDY_SPACES -> R.string.notice_name_tidy_spaces
        TOGGLE_TYPING_SPEED -> R.string.notice_name_typing_speed
        else -> null
    }
}
