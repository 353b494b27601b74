/*
 * Turns the user's settings into keyboard layouts and view properties for the input service,
 * reading all state through the shared ime object. Layouts are loaded from JSON under the assets'
 * layouts folder, cached by name, then adapted to the current config and field kind.
 * applyViewConfig pushes config values onto the keyboard view, suggestion bar, container and emoji
 * picker, sharing one resolved theme, and finishes by resizing the board. Heights are stored as a
 * screen percent per orientation without the number row, and the number row is added back whenever
 * pixels are computed.
 */
package com.talrotix.keyboard.ime

import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.WindowManager
import androidx.core.view.WindowInsetsControllerCompat
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.EdgeSwipeBindings
import com.talrotix.keyboard.layout.KeyboardLayout
import com.talrotix.keyboard.layout.LandscapeArrangement
import com.talrotix.keyboard.layout.LayoutLoader
import com.talrotix.keyboard.layout.SymbolRows
import com.talrotix.keyboard.settings.KeyboardHeights
import com.talrotix.keyboard.settings.LanguageMode
import com.talrotix.keyboard.settings.ScreenOrientation
import com.talrotix.keyboard.ui.BackdropCrop
import com.talrotix.keyboard.ui.BackdropFit
import com.talrotix.keyboard.ui.EmojiAssets
import com.talrotix.keyboard.ui.EmojiPickerView
import com.talrotix.keyboard.ui.EmojiRecents
import com.talrotix.keyboard.ui.Hsv
import com.talrotix.keyboard.ui.KeyboardTheme

/**
 * Builds the keyboard's layouts and applies the settings to the views
 * the input service shows.
 */
class KeyboardViews(private val ime: TalrotixIME) {
    /** Whether the numpad was opened automatically for a numeric field. */
    var numpadAuto = false
    /** Vibrator for the keypress tick. */
    var vibrator: Vibrator? = null
    /** The bundled layout ids, read once from assets. */
    private val bundledLayouts: Set<String> by lazy {
        // A null listing yields an empty set, and only a trailing ".json" is removed, so a file
        // named "qwerty.json" gives the id "qwerty" while other file names stay as they are.
        ime.assets.list("layouts")
            ?.map { it.removeSuffix(".json") }
            ?.toSet() ?: emptySet()
    }
    /**
     * Filled only by layoutFor, and nothing in this class removes entries, so each layout name is
     * parsed at most once per instance.
     */
    private val layouts = HashMap<String, KeyboardLayout>()
    /** The field kind the current alpha layout was built for. */
    var layoutFieldKind: FieldKind = FieldKind.TEXT
    /** Loads the backdrop image drawn behind the keyboard. */
    val backdrop = BackdropLoader(ime, ime.mainHandler)
    /** Emoji assets, loaded on first use. */
    val emojiAssets by lazy { EmojiAssets(ime) }

    /** The letter layout for the current settings and field. */
    fun alphaLayout(): KeyboardLayout {
        // The layout id is chosen from the config, with bundledLayouts as the ids available in
        // assets, and the loaded base is then built for the config and the current field kind.
        val base = AlphaLayouts.build(
            layoutFor(AlphaLayouts.name(ime.config, bundledLayouts)),
            ime.config, ime.editorState.fieldKind,
        )
        // Set after every build, so it always names the field kind of the most recently built
        // alpha layout, including builds triggered from applyViewConfig.
        layoutFieldKind = ime.editorState.fieldKind
        return base
    }

    /**
     * SYMBOLS2 gets two configured rows and any other name gets one, so "symbols" is built with
     * config.symbolRows(1); the configured alternates are then attached as long-press lists.
     */
    fun symbolLayout(name: String): KeyboardLayout {
        val rows = if (name == SYMBOLS2) 2 else 1
        val base = SymbolRows.apply(
            layoutFor(name), rows, ime.config.symbolRows(rows),
        )
        // Keys stay unchanged, and each alternate string is turned into a layout cell with
        // AlphaLayouts.cell.
        val lists = ime.config.symbolAlternates.mapValues { (_, values) ->
            values.map(AlphaLayouts::cell)
        }
        return SymbolRows.withLists(base, lists)
    }

    /**
     * Unlike the alpha and symbol pages, this layout comes straight from the config and does not
     * pass through the layout cache.
     */
    fun editPageLayout(): KeyboardLayout =
        ime.config.editPage.layout()

    /** Opens the emoji picker, building it on first use. */
    fun openEmojiPicker() {
        // Without a container nothing happens; the search and clip panes are closed, pending
        // autospace cancelled and the word in progress finalized before the picker is shown.
        val container = ime.containerView ?: return
        ime.emojiSearch.close("emoji")
        ime.clips.close("emoji")
        ime.autospace.cancel()
        ime.commit.finalizePendingWord()
        // The picker is built once and kept on ime.emojiPicker, so later calls reuse it with the
        // same callbacks; only a RuntimeException from construction is caught.
        val picker = ime.emojiPicker ?: try {
            EmojiPickerView(
                ime, emojiAssets,
                { glyph: String ->
                    ime.learner.recordEmojiUse(glyph)
                    ime.commitTracked(glyph)
                },
                { ime.backspace.onKey() },
                { closeEmojiPicker() },
                { ime.emojiSearch.open("pane") },
            ).also { ime.emojiPicker = it }
        } catch (e: RuntimeException) {
            // Without a picker the keyboard carries on as it was.
            Log.w("TalrotixIME", "emoji picker unavailable", e)
            return
        }
        // Theme, skin tone and recents are set on every open, so setting or usage changes since
        // the picker was built still show.
        picker.theme =
            KeyboardTheme.resolve(
                ime,
                ime.config.themeMode,
                ime.config.themeColor,
                ime.config.themeBrightness,
            )
        picker.tone = ime.config.emojiTone
        picker.recents = EmojiRecents.ordered(ime.learner.emojiUses.values)
        // The height handed over comes from the suggestion bar height via
        // KeyboardHeights.emojiSearchDp and is converted to pixels here.
        container.showEmojiPicker(
            picker,
            dpToPx(KeyboardHeights.emojiSearchDp(ime.config.suggestionBarDp)),
        )
    }

    fun closeEmojiPicker() {
        // Does nothing when there is no container; the picker reference may be null if it was
        // never built.
        ime.containerView?.hideEmojiPicker(ime.emojiPicker)
    }

    /**
     * getOrPut stores only after the loader returns, so if loading throws nothing is cached and
     * the next call tries again.
     */
    fun layoutFor(name: String): KeyboardLayout = layouts.getOrPut(name) {
        LayoutLoader.load(ime.assets, "layouts/$name.json")
    }

    /** The shortest the board may be dragged, in pixels, and the tallest. */
    fun minKeyboardPx(): Int = numberRowPx(
        KeyboardHeights.minPx(ime.resources.displayMetrics.heightPixels,
            ime.resources.displayMetrics.density),
    )
    /**
     * The maximum depends only on screen height, while the minimum also uses density; both bounds
     * pass through numberRowPx, so they include the number row when it is on.
     */
    fun maxKeyboardPx(): Int = numberRowPx(
        KeyboardHeights.maxPx(ime.resources.displayMetrics.heightPixels),
    )
    /**
     * Converts a letters-only height into the full board height for the current number row
     * setting.
     */
    private fun numberRowPx(letterPx: Int): Int =
        KeyboardHeights.boardPx(letterPx, ime.config.numberRow)

    /** Stores a dragged height as a percent of the screen for the current
     *  orientation, measured without the number row. */
    fun persistHeightPct(px: Int) {
        // Strips the number row first, so the stored percent matches the letters-only height that
        // keyboardHeightPx adds the row back to.
        val letterPx = KeyboardHeights.letterPx(px, ime.config.numberRow)
        val pct = KeyboardHeights.pctFor(
            letterPx, ime.resources.displayMetrics.heightPixels,
        )
        // Portrait and landscape keep separate keys, so dragging in one orientation leaves the
        // other's height unchanged.
        val key = if (isLandscape()) {
            "pref_keyboard_height_pct_landscape"
        } else {
            "pref_keyboard_height_pct"
        }
        // apply() writes asynchronously and does not report failure.
        PreferenceManager.getDefaultSharedPreferences(ime).edit()
            .putInt(key, pct).apply()
    }

    /** Whether the phone is turned on its side. */
    private fun isLandscape(): Boolean = ScreenOrientation.landscape(
        ime.resources.configuration,
        PreferenceManager.getDefaultSharedPreferences(ime),
    )

    /** Hands the settings to the views they drive. */
    fun applyViewConfig() {
        // Until the keyboard view exists nothing below runs, including theming the bar, container
        // and picker.
        val keyboardView = ime.keyboardView ?: return
        keyboardView.zenMode = ime.config.zenMode
        // Trails are off in private mode or in peck mode.
        keyboardView.trailsEnabled = !ime.editorState.privateMode && !ime.config.peckMode
        // Keeping a trail also requires an editor that does not have teachesNothing set.
        keyboardView.keepTrail = ime.config.keepTrail && !ime.editorState.teachesNothing
        keyboardView.apostropheStrokes = ime.config.apostropheStrokes
        // True when a plain Enter tap, under the current editor state and enter settings, resolves
        // to an EnterBehavior.Result.Action.
        keyboardView.enterNewlineCell =
            EnterBehavior.tap(ime.editorState, ime.config.enterAction,
                ime.config.enterHoldSends) is EnterBehavior.Result.Action
        keyboardView.enterActionCell =
            EnterBehavior.holdAction(ime.editorState, ime.config.enterHoldSends) != null
        // Null when labelKind gives no label; otherwise the kind is turned into display text by
        // enterLabelText.
        keyboardView.enterLabel = EnterBehavior
            .labelKind(ime.editorState, ime.config.enterAction, ime.config.enterHoldSends)
            ?.let(::enterLabelText)
        // Only clears the speed label; nothing here sets one.
        if (!ime.config.typingSpeed || ime.editorState.privateMode) {
            keyboardView.setSpeedLabel(null)
        }
        // Resolved once and handed to every view below so they all draw with the same theme.
        val theme = KeyboardTheme.resolve(
            ime,
            ime.config.themeMode,
            ime.config.themeColor,
            ime.config.themeBrightness,
        )
        keyboardView.theme = theme
        ime.suggestionBar?.theme = theme
        ime.containerView?.applyTheme(theme)
        ime.emojiPicker?.theme = theme
        ime.emojiPicker?.tone = ime.config.emojiTone
        // Reapplies the backdrop once it has been reloaded.
        backdrop.refresh(ime.config.backdropStamp, ime.config.nightLook) {
            applyBackdrop()
        }
        // Applied now with whatever bitmap is currently loaded; the callback above covers the
        // bitmap once reloading finishes.
        applyBackdrop()
        applyNavigationBarColor(theme)
        applyCutoutMode()
        // Only the "theme" mode takes the accent hue; every other mode, "rainbow" included, starts
        // from the configured hue.
        keyboardView.trailBaseHue = when (ime.config.trailColorMode) {
            "theme" -> theme.accentHue
            else -> ime.config.trailBaseHue
        }
        keyboardView.trailCycles = ime.config.trailColorMode == "rainbow"
        keyboardView.setTrailTone(ime.config.trailSaturation, ime.config.trailValue)
        keyboardView.keyBorderDp = ime.config.keyBorderDp
        keyboardView.swipeLook = ime.config.swipeLook
        keyboardView.longPressMs = ime.config.longPressMs
        keyboardView.holdMenuOnLift = ime.config.holdMenuOnLift
        keyboardView.chordArmMs = ime.config.chordArmMs
        keyboardView.chordLabelsEnabled = ime.config.chordLabels
        keyboardView.chordMap = ime.expansions.chordMap
        keyboardView.spaceWiggle = ime.config.spaceChordWiggle
        keyboardView.spaceChordArmMs = ime.config.spaceChordArmMs
        keyboardView.layoutMode = ime.config.layoutMode
        keyboardView.landscapeSplitGapPct = ime.config.landscapeSplitGapPct
        // The arrangement is used only when appliesTo accepts the orientation, the screen width in
        // dp and the wide-arrangement setting; otherwise null is set.
        keyboardView.landscapeArrangement =
            if (LandscapeArrangement.appliesTo(
                    isLandscape(),
                    ime.resources.configuration.screenWidthDp,
                    ime.config.wideArrangement,
                )
            ) {
                ime.config.landscapeArrangement
            } else {
                null
            }
        keyboardView.popupColumns = ime.config.popupColumns
        keyboardView.autospaceDot = ime.config.autospace
        keyboardView.backspaceCharSlide = ime.config.backspaceCharSlide
        keyboardView.backspaceStepDp = ime.config.backspaceStepDp
        keyboardView.backspacePunctuationStops = ime.config.backspacePunctuationStops
        keyboardView.spacebarStepDp = ime.config.spacebarStepDp
        keyboardView.spacebarWordSlide = ime.config.spacebarWordSlide
        keyboardView.shiftSwapsSlides = ime.config.shiftSwapsSlides
        keyboardView.spacelessSpace = ime.config.spacelessSpace
        keyboardView.doubleSpacePeriod = ime.config.doubleSpacePeriod
        keyboardView.editFromMenu = ime.config.editFromMenu
        keyboardView.languageLabel = spacebarLabel()
        keyboardView.edgeSwipeBindings =
            if (ime.config.alternateSwipes) {
                // This builds the alpha layout and both symbol pages, so it also updates
                // layoutFieldKind and may load the symbol pages into the cache.
                EdgeSwipeBindings.withImplicitAlternates(
                    alphaLayout(),
                    ime.config.edgeSwipes,
                    listOf(symbolLayout(SYMBOLS), symbolLayout(SYMBOLS2)),
                )
            } else {
                ime.config.edgeSwipes
            }
        ime.suggestionBar?.reinforceIncrement = ime.config.reinforceIncrement
        ime.suggestionBar?.reinforceStepDp = ime.config.reinforceStepDp
        ime.suggestionBar?.badgesWhileAdjusting = ime.config.badgesWhileAdjusting
        ime.suggestionBar?.textScale = ime.config.barTextScale
        ime.suggestionBar?.recentTextScale = ime.config.recentTextScale
        ime.suggestionBar?.compactWords = ime.config.barCompact
        ime.suggestionBar?.middleCut = ime.config.barMiddleCut
        ime.suggestionBar?.recentSwipeReversed = ime.config.recentSwipeReversed
        ime.suggestionBar?.retypeButton = ime.config.retypeButton
        ime.suggestionBar?.retypeButtonDp = ime.config.retypeButtonDp
        ime.suggestionBar?.shortcutsButton = ime.config.shortcutsButton
        // Both action lists are resolved from the setting, the number of enabled languages, the
        // total action count and the saved order.
        ime.commands.barActions = ActionRow.resolve(
            ime.config.barActions,
            ime.config.enabledLanguages.size,
            ActionRow.ALL.size,
            ime.config.barActionOrder,
        )
        ime.commands.menuActions = ActionRow.resolve(
            ime.config.menuActions,
            ime.config.enabledLanguages.size,
            ActionRow.ALL.size,
            ime.config.menuActionOrder,
        )
        // Must follow the assignments above, since the glyphs are derived from the freshly
        // resolved action lists.
        ime.suggestionBar?.actions = ime.commands.barActions.map { action -> ActionRow.glyph(action) }
        keyboardView.modeMenuCells = ime.commands.menuActions.map { action -> ActionRow.glyph(action) }
        ime.keyboardView?.sidePadDp = ime.config.sidePadDp
        ime.containerView?.bottomGap = dpToPx(ime.config.bottomPadDp)
        ime.containerView?.barHeight = dpToPx(barHeightDp())
        // Bounds are set before the height below is computed and applied.
        ime.containerView?.setHeightBounds(minKeyboardPx(), maxKeyboardPx())
        // The suggestion bar is made one and a half times taller when recent words are shown.
        ime.suggestionBar?.tallFactor = if (ime.config.recentWords) 1.5f else 1f
        ime.containerView?.handleHeight = dpToPx(ime.config.dragHandleDp)
        val targetPx = keyboardHeightPx()
        val boardParams = keyboardView.layoutParams
        // The height is only changed, and a layout requested, when it differs from the target;
        // without layout params no resize happens.
        if (boardParams != null && boardParams.height != targetPx) {
            boardParams.height = targetPx
            keyboardView.requestLayout()
        }
    }

    /** Shows the current backdrop image, or none, on the keyboard's views. */
    private fun applyBackdrop() {
        val bitmap = backdrop.bitmap
        // A null bitmap means no backdrop, and the key and bar styles switch back accordingly.
        val shown = bitmap != null
        ime.containerView?.setBackdrop(
            bitmap,
            BackdropFit.alpha255(ime.config.backdropAlphaPct),
            BackdropCrop.parse(ime.config.backdropCrop),
        )
        // Keys use their own alpha percent, separate from the backdrop's, each scaled to 0 to 255
        // by BackdropFit.alpha255.
        ime.keyboardView?.setBackdropLook(shown, BackdropFit.alpha255(ime.config.keyAlphaPct))
        ime.suggestionBar?.overBackdrop = shown
        ime.autofill?.restyle()
    }

    /** Paints the navigation bar in the keyboard's background colour and
     * picks light or dark bar icons to suit. */
    private fun applyNavigationBarColor(theme: KeyboardTheme) {
        val win = ime.window?.window ?: return
        win.navigationBarColor = theme.background
        // A background with luminance above 0.5, such as white at about 1.0, gives a light bar
        // appearance, which means dark icons; darker backgrounds keep light icons.
        val lightIcons = Hsv.luminance(theme.background) > 0.5
        WindowInsetsControllerCompat(win, win.decorView)
            .isAppearanceLightNavigationBars = lightIcons
    }

    /** Lets the keyboard window extend into a display cutout on the short
     * edges. */
    private fun applyCutoutMode() {
        // Cutout modes need API 28 or later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        val win = ime.window?.window ?: return
        val attrs = win.attributes
        // Returns early when the mode is already set, so the window attributes are not reassigned
        // on every settings pass.
        if (attrs.layoutInDisplayCutoutMode ==
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        ) return
        attrs.layoutInDisplayCutoutMode =
            WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        win.attributes = attrs
    }

    private fun spacebarLabel(): String? {
        val parts = mutableListOf<String>()
        // In FOLLOW mode the shown text comes from followCue for the configured language;
        // otherwise the configured language is shown as it is.
        val shown = if (ime.config.languageMode == LanguageMode.FOLLOW) {
            ime.followCue.label(ime.config.language)
        } else {
            ime.config.language
        }
        // With two enabled languages, language "en" and peck mode on, the label is "EN · TAP";
        // with one language and peck mode off it is null.
        if (ime.config.enabledLanguages.size > 1) parts.add(shown.uppercase())
        if (ime.config.peckMode) parts.add("TAP")
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    fun refreshSpacebarLabel() {
        // Updates only the label, without reapplying the other settings.
        ime.keyboardView?.languageLabel = spacebarLabel()
    }

    /**
     * The target comes from screen height, density and the percent for the current orientation,
     * then the number row is added back.
     */
    fun keyboardHeightPx(): Int {
        // Portrait and landscape each have their own height percent.
        return numberRowPx(
            KeyboardHeights.targetPx(
                ime.resources.displayMetrics.heightPixels,
                ime.resources.displayMetrics.density,
                if (isLandscape()) ime.config.heightPctLandscape else ime.config.heightPct,
            ),
        )
    }

    /** Converts a DP length to pixels against the screen's density. */
    fun dpToPx(dp: Float): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
            ime.resources.displayMetrics).toInt()

    /**
     * The bar height depends on whether recent words are shown as well as on the configured bar
     * height.
     */
    fun barHeightDp(): Float =
        KeyboardHeights.barDp(ime.config.suggestionBarDp, ime.config.recentWords)

    /**
     * Fixed kinds map to string resources, while a custom label's text is used as it stands.
     */
    private fun enterLabelText(label: EnterBehavior.Label): String = when (label) {
        EnterBehavior.Label.SEARCH -> ime.getString(R.string.enter_label_search)
        EnterBehavior.Label.SEND -> ime.getString(R.string.enter_label_send)
        EnterBehavior.Label.GO -> ime.getString(R.string.enter_label_go)
        EnterBehavior.Label.NEXT -> ime.getString(R.string.enter_label_next)
        EnterBehavior.Label.DONE -> ime.getString(R.string.enter_label_done)
        EnterBehavior.Label.PREVIOUS -> ime.getString(R.string.enter_label_previous)
        is EnterBehavior.Label.Custom -> label.text
    }

    /** Plays a short keypress vibration when vibration is on. */
    fun vibrateForKeyPress() {
        if (!ime.config.vibration) return
        // Intensity 1 gives 60 and 3 gives 255; any other value, 2 or out of range, gives 140.
        val amplitude = when (ime.config.vibrationIntensity) {
            1 -> 60
            3 -> 255
            else -> 140
        }
        // Stays silent when no vibrator was set or the device has none.
        val vib = vibrator ?: return
        if (!vib.hasVibrator()) return
        vib.vibrate(
            if (vib.hasAmplitudeControl()) {
                // A 12 ms one-shot at the chosen amplitude.
                VibrationEffect.createOneShot(12, amplitude)
            } else {
                // Without amplitude control the intensity setting has no effect and the default
                // amplitude is used.
                VibrationEffect.createOneShot(12, VibrationEffect.DEFAULT_AMPLITUDE)
            },
        )
    }

    /**
     * Names of the two symbol pages, also used as asset file names such as "layouts/symbols.json".
     */
    companion object {
        const val SYMBOLS = "symbols"
        /** The second symbols page. */
        const val SYMBOLS2 = "symbols2"
    }
}
