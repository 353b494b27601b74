/*
 * Reads every keyboard setting from SharedPreferences into read-only fields when it is
 * constructed, so from must build a new instance to see later changes. Values come from three
 * places. Most are read from p directly. Orientation-split ones go through orient, which swaps in
 * Prefs.landscapeTwin's key when landscape is set. Look values are read from look, the view
 * LookSets.view gives for nightLook. Integers go through num, which accepts both Int and String
 * storage, and some values are then clamped or parsed further. migrate runs the migrations and
 * seeds that should have happened before the first from.
 */
package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.ime.TriggerCase
import com.talrotix.keyboard.ime.singleLetterDelayMs
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.DeleteSpan
import com.talrotix.keyboard.keys.EdgeSwipeBindings
import com.talrotix.keyboard.keys.EditPage
import com.talrotix.keyboard.layout.LandscapeArrangement
import com.talrotix.keyboard.layout.SymbolRows
import com.talrotix.keyboard.ui.BackdropFit
import com.talrotix.keyboard.ui.BarMetrics
import com.talrotix.keyboard.ui.CHORD_ARM_MS_DEFAULT
import com.talrotix.keyboard.ui.EmojiTone
import com.talrotix.keyboard.ui.Hsv
import com.talrotix.keyboard.ui.SPACE_CHORD_ARM_MS_DEFAULT
import com.talrotix.keyboard.ui.SwipeLook

/**
 * The settings as the keyboard reads them, taken from the preferences once; a change of
 * settings makes a new one. [landscape] picks the landscape twins of the orientation-split
 * settings, and the look keys are read from the night set while [nightLook] is on.
 */
class KeyboardConfig private constructor(p: SharedPreferences, landscape: Boolean, systemNight: Boolean) {

    /**
     * Must come before look, which depends on it; Kotlin initializes properties in declaration
     * order.
     */
    val nightLook = LookSets.nightDrawn(p, systemNight)
    private val look = LookSets.view(p, nightLook)
    /**
     * For example, "pref_bottom_pad" is read as its landscape twin when landscape is set, and as
     * itself otherwise.
     */
    private val orient = { key: String -> if (landscape) Prefs.landscapeTwin(key) else key }

    // Language
    val language: String = p.getString("pref_language", null) ?: "en"
    /**
     * The result follows Prefs.ALL_LANGUAGES order, not the set's, and stored codes missing from
     * that list are dropped. A stored empty set gives an empty list, because "en" is the default
     * only when the key is absent.
     */
    val enabledLanguages: List<String> = (p.getStringSet("pref_enabled_languages", null) ?: setOf("en"))
        .let { on -> Prefs.ALL_LANGUAGES.filter { it in on } }
    val languageMode = LanguageMode.fromPref(p.getString("pref_language_mode", null))
    val syncSystemLanguage = p.getBoolean("pref_sync_system_language", true)
    val keyArrangement: String = p.getString("pref_key_arrangement", null) ?: "qwerty"
    val britishSpelling = p.getBoolean("pref_british_spelling", false)

    // Typing and suggestions
    val autocorrectConfidence: Float? = (p.getString("pref_autocorrect", null) ?: "0.6").toFloatOrNull()
    val capitalizeI = p.getBoolean("pref_capitalize_i", true)
    val autoCapitalize = p.getBoolean("pref_auto_capitalize", true)
    val nextWord = p.getBoolean("pref_next_word", true)
    val nextWordBeside = p.getBoolean("pref_next_word_beside", false)
    val nextWordBesideCount = p.num("pref_next_word_beside_count", 2)
    val recentWords = p.getBoolean("pref_recent_words", false)
    val learnPhrases = p.getBoolean("pref_learn_phrases", true)
    val privateWeightSlide = p.getBoolean("pref_private_weight_slide", false)
    val retypeAvoidsRejected = p.getBoolean("pref_retype_avoids", true)
    val deleteOnBlock = p.getBoolean("pref_delete_on_block", false)
    val apostropheStrokes = p.getBoolean("pref_apostrophe_strokes", false)
    val typingSpeed = p.getBoolean("pref_typing_speed", false)
    val peckMode = p.getBoolean("pref_peck_mode", false)
    val triggerCase = TriggerCase.fromPref(p.getString("pref_trigger_case", null))
    val emojiTone = EmojiTone.of(p.getString("pref_emoji_tone", null))
    val autofillPills = p.getBoolean("pref_autofill_pills", true)
    val clipHistory = p.getBoolean("pref_clip_history", false)
    val clipShort = p.getBoolean("pref_clip_short", false)
    val cleanLinksOnPaste = p.getBoolean("pref_clean_links_on_paste", false)
    val dateFormat = NowPreset.Kind.DATE.resolve(p.getString("pref_date_style", null), p.getString("pref_date_pattern", null))
    val timeFormat = NowPreset.Kind.TIME.resolve(p.getString("pref_time_style", null), p.getString("pref_time_pattern", null))
    val stampFormat = NowPreset.Kind.STAMP.resolve(p.getString("pref_stamp_style", null), p.getString("pref_stamp_pattern", null))

    // Spacing
    val autospace = p.getBoolean("pref_autospace", true)
    /**
     * Both delays are in milliseconds. The single-letter delay below derives from the tap delay,
     * with SINGLE_LETTER_FLOOR_MS (800) as its floor, so with the default of 500 it is still at
     * least 800.
     */
    val autospaceDelayMs = p.num("pref_autospace_delay", 300).toLong()
    val autospaceTapDelayMs = p.num("pref_autospace_tap_delay", 500).toLong()
    val autospaceSingleLetterDelayMs = singleLetterDelayMs(autospaceTapDelayMs, SINGLE_LETTER_FLOOR_MS)
    val autospaceRetractMs = p.num("pref_autospace_retract", 1500).toLong()
    val autospaceTappedWords = p.getBoolean("pref_autospace_tapped_words", false)
    val autospaceTimer = p.getBoolean("pref_autospace_timer", false)
    val wordEndsOnSpace = p.getBoolean("pref_word_ends_on_space", false)
    /**
     * Only a missing key falls back to NO_SPACE_BEFORE; a stored empty string is kept as it is.
     */
    val noSpaceBefore: String = p.getString("pref_no_space_before", null) ?: NO_SPACE_BEFORE
    val tidySpaces = p.getBoolean("pref_tidy_spaces", true)
    val doubleSpacePeriod = p.getBoolean("pref_double_space_period", true)
    val spacelessSpace = p.getBoolean("pref_spaceless_space", false)

    // Keys and gestures
    val layoutMode: String = p.getString("pref_layout_mode", null) ?: ActionRow.FULL
    val numberRow = p.getBoolean("pref_number_row", false)
    val numpadForNumbers = p.getBoolean("pref_numpad_for_numbers", true)
    val lettersOnNewField = p.getBoolean("pref_letters_on_new_field", true)
    val lettersAfterSpace = p.getBoolean("pref_letters_after_space", true)
    val longPressMs = p.num("pref_long_press", 300).toLong()
    val popupColumns = p.num("pref_popup_shape", 0)
    val holdMenuOnLift = p.getBoolean("pref_hold_menu_on_lift", false)
    /**
     * The defaults are Long constants, cast to Int for num and then widened back to Long.
     */
    val chordArmMs = p.num("pref_chord_arm", CHORD_ARM_MS_DEFAULT.toInt()).toLong()
    val spaceChordArmMs = p.num("pref_space_chord_arm", SPACE_CHORD_ARM_MS_DEFAULT.toInt()).toLong()
    val chordLabels = p.getBoolean("pref_chord_labels", true)
    val spaceChordWiggle = p.getBoolean("pref_space_chord_wiggle", false)
    val backspaceCharSlide = p.getBoolean("pref_backspace_char_slide", false)
    val backspacePunctuationStops = p.getBoolean("pref_backspace_punctuation_stops", false)
    /**
     * Clamped into DeleteSpan's range, so a stored value above MAX_WORD_STEP_DP reads as
     * MAX_WORD_STEP_DP.
     */
    val backspaceStepDp = p.num("pref_backspace_step", DeleteSpan.WORD_STEP_DP)
        .coerceIn(DeleteSpan.MIN_WORD_STEP_DP, DeleteSpan.MAX_WORD_STEP_DP).toFloat()
    val backspaceUndo = p.getBoolean("pref_backspace_undo", true)
    val spacebarStepDp = p.num("pref_spacebar_step", 12).toFloat()
    val spacebarWordSlide = p.getBoolean("pref_spacebar_word_slide", false)
    val shiftSwapsSlides = p.getBoolean("pref_shift_swaps_slides", false)
    val editFromMenu = p.getBoolean("pref_edit_from_menu", false)
    val enterAction = p.getBoolean("pref_enter_action", true)
    val enterHoldSends = p.getBoolean("pref_enter_hold_sends", false)
    val alternateSwipes = p.getBoolean("pref_alternate_swipes", false)
    /**
     * A missing key gives EdgeSwipeBindings.DEFAULT.
     */
    val edgeSwipes: EdgeSwipeBindings =
        p.getString("pref_edge_swipes", null)?.let(EdgeSwipeBindings::parse) ?: EdgeSwipeBindings.DEFAULT
    val editPage: EditPage = EditPage.parse(p.getString("pref_edit_page", null))
    val vibration = p.getBoolean("pref_vibration", true)
    val vibrationIntensity = p.num("pref_vibration_intensity", 2)
    /**
     * Index 0 holds page 1 and index 1 holds page 2; a missing key is read as the empty string.
     */
    private val symbolPages = (1..2).map { SymbolRows.lines(p.getString("pref_symbol_rows_$it", null) ?: "") }
    /**
     * Both pages' alternates are merged into one map keyed by the first cell, and lines with only
     * one cell are dropped. For example, cells a, á, à give "a" to [á, à]. If a key appears on
     * both pages, associate keeps page 2's entry.
     */
    val symbolAlternates: Map<String, List<String>> = (1..2)
        .flatMap { SymbolRows.lines(p.getString("pref_symbol_alternates_page$it", null) ?: "") }
        .map(SymbolRows::parse).filter { it.size > 1 }.associate { it[0] to it.drop(1) }

    /** The row lines of symbol page 1 or 2; empty when the page keeps its own rows. */
    fun symbolRows(page: Int): List<String> = symbolPages.getOrElse(page - 1) { emptyList() }

    // Bar
    val barActions: Set<String> = p.getStringSet("pref_bar_actions", null) ?: ActionRow.DEFAULT
    /**
     * The order is stored under its own key, apart from the set of enabled actions.
     */
    val barActionOrder = ActionRow.decodeOrder(p.getString("pref_bar_actions_order", null))
    /**
     * MENU_DEFAULT applies only when the key is absent; a stored empty set means an empty menu.
     */
    val menuActions: Set<String> = p.getStringSet("pref_menu_actions", null) ?: MENU_DEFAULT
    val menuActionOrder = ActionRow.decodeOrder(p.getString("pref_menu_actions_order", null))
    val barCompact = p.getBoolean("pref_bar_compact", false)
    val barMiddleCut = p.getBoolean("pref_bar_middle_cut", false)
    val barSpaceBold = p.getBoolean("pref_bar_space_bold", false)
    val barWordMarks = p.getBoolean("pref_bar_word_marks", true)
    val badgesWhileAdjusting = p.getBoolean("pref_badges_while_adjusting", true)
    val recentSwipeReversed = p.getBoolean("pref_recent_swipe_reversed", false)
    val reinforceIncrement = p.num("pref_reinforce", 1)
    val reinforceStepDp = p.num("pref_reinforce_step", 24).toFloat()
    val retypeButton = p.getBoolean("pref_retype_button", false)
    val retypeButtonDp = BarMetrics.retypeDp(p.num("pref_retype_button_dp", BarMetrics.RETYPE_DEFAULT_DP))
    val shortcutsButton = p.getBoolean("pref_shortcuts_button", true)

    // Size
    val heightPct = p.num("pref_keyboard_height_pct", 28)
    /**
     * The landscape height has its own key and does not go through orient.
     */
    val heightPctLandscape = p.num("pref_keyboard_height_pct_landscape", 45)
    /**
     * Read from the orientation's key, then clamped to between BarMetrics.minDp(landscape) and
     * MAX_DP, so the lower bound can differ by orientation.
     */
    val suggestionBarDp = p.num(orient("pref_suggestion_bar"), BarMetrics.REFERENCE_DP.toInt()).toFloat()
        .coerceIn(BarMetrics.minDp(landscape), BarMetrics.MAX_DP)
    val barTextScale = BarMetrics.textScale(p.num(orient("pref_bar_text_pct"), BarMetrics.TEXT_PCT_DEFAULT))
    val recentTextScale = BarMetrics.recentTextScale(p.num(orient("pref_recent_text_pct"), BarMetrics.RECENT_PCT_DEFAULT))
    val dragHandleDp = p.num(orient("pref_drag_handle"), 12).toFloat()
    val bottomPadDp = p.num(orient("pref_bottom_pad"), 0).toFloat()
    val sidePadDp = p.num(orient("pref_side_pad"), 0).toFloat()
    val landscapeArrangement = LandscapeArrangement.fromPref(p.getString("pref_landscape_arrangement", null))
    val landscapeSplitGapPct = p.num("pref_landscape_split_gap", 20)
    val wideArrangement = p.getBoolean("pref_wide_arrangement", false)

    // Look (the night set while nightLook is on)
    val themeMode: String = look.getString("pref_theme_mode", null) ?: "system"
    val themeBrightness: String = look.getString("pref_theme_brightness", null) ?: "normal"
    /**
     * A missing hex falls back to the key's Prefs.colorHexDefault, as color below does.
     */
    val themeColor = look.color("pref_theme_color_hex")
    val trailColorMode: String = look.getString("pref_trail_color", null) ?: "theme"
    private val trailColor = look.color("pref_trail_color_hex")
    /**
     * The trail color is read once and split into hue, saturation and value for the trail.
     */
    val trailBaseHue = Hsv.hueOf(trailColor)
    val trailSaturation = SaturationLookup(Hsv)(trailColor)
    val trailValue = ValueLookup(Hsv)(trailColor)
    /**
     * Key alpha never drops below KEY_ALPHA_MIN; backdrop alpha stays within 0 to 100.
     */
    val keyAlphaPct = look.num("pref_key_alpha", BackdropFit.KEY_ALPHA_DEFAULT).coerceIn(BackdropFit.KEY_ALPHA_MIN, 100)
    val backdropAlphaPct = look.num("pref_backdrop_alpha", BackdropFit.IMAGE_ALPHA_DEFAULT).coerceIn(0, 100)
    val backdropStamp: String = look.getString("pref_backdrop", null) ?: ""
    /**
     * Chooses the key by hand instead of through orient; null when no crop is stored.
     */
    val backdropCrop: String? = look.getString(if (landscape) "pref_backdrop_crop_landscape" else "pref_backdrop_crop", null)
    /**
     * Read from p, not look, so it is the same in the day and night sets. It is 0 while borders
     * are off, whatever width is stored.
     */
    val keyBorderDp = if (p.getBoolean("pref_key_borders", false)) p.num("pref_key_border_width", 1).toFloat() else 0f
    val swipeLook = SwipeLook.fromPref(p.getString("pref_swipe_look", null))
    val keepTrail = p.getBoolean("pref_keep_trail", false)
    val zenMode = p.getBoolean("pref_zen", false)

    companion object {
        /** Marks that hug the word before them, as AutospaceRules' hugsPreviousWord has them. */
        const val NO_SPACE_BEFORE = ".,!?;:)]}\u00bb\u2026"

        /** The autospace delay after a single letter is never shorter than this. */
        private const val SINGLE_LETTER_FLOOR_MS = 800L

        // Used only when pref_menu_actions has never been stored.
        private val MENU_DEFAULT = setOf("UNDO", "REDO", "CUT", "COPY", "PASTE", "SELECT_ALL")

        // systemNight defaults to false, which is what LookSets.nightDrawn receives when a caller
        // passes nothing.
        fun from(prefs: SharedPreferences, landscape: Boolean, systemNight: Boolean = false) =
            KeyboardConfig(prefs, landscape, systemNight)

        /**
         * The one-time preference migrations and seeds, to run before the first config is read.
         * Each is a no-op once done. The chord defaults are seeded by Expansions.reloadChords, off
         * the main thread, and the night look set where pref_look_sets is switched on.
         */
        fun migrate(context: Context) {
            // Each helper works on the default preferences, and per their contract each step is a
            // no-op once it is done, so calling this on every start repeats no work.
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            ColorPrefs.migrate(prefs)
            LanguageMode.migrate(prefs)
            OrientationPrefs.migrate(prefs)
            EdgeSwipeDefaults.applyTo(prefs)
        }

        /** An Int stored as an Int (sliders) or as a String (lists); [def] when absent or unreadable. */
        private fun SharedPreferences.num(key: String, def: Int): Int = try {
            // Android's getInt throws ClassCastException when the value under the key was stored
            // as a String, as list preferences store it.
            getInt(key, def)
        } catch (e: ClassCastException) {
            // A stored "300" reads as 300; text that is not a number, or a missing value, gives
            // def.
            getString(key, null)?.toIntOrNull() ?: def
        }

        // The fallback passed is the key's Prefs.colorHexDefault read through colorOr, with 0 as
        // its own fallback.
        private fun SharedPreferences.color(key: String) =
            HexColor.colorOr(getString(key, null), HexColor.colorOr(Prefs.colorHexDefault(key), 0))
    }
}
