/*
 * Runs the keyboard as an Android input method: it reads the settings, builds the word composer
 * and the resident dictionaries, and builds the board and suggestion bar each time the system asks
 * for a view. Taps and swipes from the board go into the composer, and its decodes come back
 * through onDecoded, which rewrites the tentative word in the field and fills the bar. Every edit
 * the keyboard makes itself goes through commitTracked, replaceTentative or expectAfter, which
 * queue the caret they expect in selectionLedger. This lets onUpdateSelection tell those echoes
 * apart from the user's own moves. Handlers that write text finalize the word in hand and cancel
 * the autospace first, then refresh auto-shift and predictions last.
 */
package com.talrotix.keyboard.ime

import android.content.SharedPreferences
import android.content.res.Configuration
import android.inputmethodservice.InputMethodService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InlineSuggestionsRequest
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputMethodSubtype
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.engine.Alphabet
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.WordComposer
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.engine.DictionaryLoader
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.BackspaceUnit
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.keys.KeyCombo
import com.talrotix.keyboard.keys.ShiftState
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.layout.KeyboardLayout
import com.talrotix.keyboard.layout.LayoutMutations
import com.talrotix.keyboard.settings.KeyboardConfig
import com.talrotix.keyboard.settings.ScreenOrientation
import com.talrotix.keyboard.ui.EmojiPickerView
import com.talrotix.keyboard.ui.BarAdjust
import com.talrotix.keyboard.ui.KeyboardContainerView
import com.talrotix.keyboard.ui.KeyboardListener
import com.talrotix.keyboard.ui.KeyboardView
import com.talrotix.keyboard.ui.SuggestionBarView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.abs

/**
 * The input method service: the system creates it, hands it each field and its input
 * connection, and shows the view it builds. It holds the keyboard's parts and routes what
 * the keyboard view reports to them.
 */
class TalrotixIME : InputMethodService() {

    /**
     * Callbacks are posted here from the helpers; onDestroy removes every one of them at once by
     * passing a null token.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /** Database and user-dictionary work, off the main thread. */
    val dbExecutor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Set in onCreate before any handler runs, and read again on every preference or configuration
     * change. Learner, LanguageSync and loadDictionaryAsync read it through lambdas, so they
     * always see the newest value rather than the one present when they were built.
     */
    lateinit var config: KeyboardConfig
    /**
     * Replaced from the EditorInfo at each onStartInput, so it always describes the field
     * currently attached.
     */
    var editorState = EditorState()
    val ich = InputConnectionHelper(this)
    /**
     * Reset at every field start and every user move; between those it holds the carets our own
     * edits are waiting for.
     */
    val selectionLedger = SelectionLedger()
    /** The selection last reported by the field. */
    var selStart = 0
        private set
    private var selEnd = 0

    /**
     * The word in hand: its tentative text and its length in the field, the last decode, the shift
     * it started under and the candidates' languages.
     */
    internal val wordState = WordState()
    /**
     * Built in onCreate; the token handlers return early while it is null.
     */
    var composer: WordComposer? = null
    /**
     * Holds one frame per swipe, pushed before the swipe reaches the composer.
     */
    val gestureUndo = GestureUndo()
    val shift = ShiftState()
    val commitMarks = CommitMarks()
    val commitHistory = CommitHistory()
    val lastCommit = LastCommit()
    val followCue = FollowCue()
    val momentum = LanguageMomentum()
    /**
     * Tracks a run of space taps; it is ended by letters, swipes, text, enter and user moves, and
     * recorded by onSpace.
     */
    private val spaceRun = SpaceRun()

    val residents = ResidentDictionaries(this, mainHandler, dbExecutor)
    /**
     * Lambdas give the learner the current config and field, and tell it whether a word is in
     * hand, which holds back a dictionary install.
     */
    val learner = Learner(
        this, mainHandler, dbExecutor, residents, commitMarks,
        { config }, { editorState }, ::languageOf,
        { holdsDictionaryInstall(wordState.tentativeLength, composer?.hasPendingWord == true) },
        ::loadDictionaryAsync,
    )
    val views = KeyboardViews(this)
    internal val commit = CommitPath(this)
    internal val autospace = Autospace(this)
    internal val backspace = Backspace(this)
    internal val edits = WordEdits(this)
    internal val reopen = WordReopen(this)
    val barContents = BarContents(this)
    val expansions = Expansions(this)
    val commands = EditorCommands(this)
    val clips = ClipKeeper(this)
    internal val emojiSearch = EmojiSearchMode(this)
    /**
     * Inline autofill exists only on API 30 (R) and newer, so this stays null on older systems and
     * every use goes through a safe call.
     */
    val autofill: AutofillPills? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) AutofillPills(this) else null
    val languageSync = LanguageSync(this) { config }
    /** The touch side of the board, as the autospace rules ask about it. */
    val engine = TouchEngine()

    /**
     * The views stay null until onCreateInputView builds them, and a later call replaces them.
     */
    var keyboardView: KeyboardView? = null
    var containerView: KeyboardContainerView? = null
    var suggestionBar: SuggestionBarView? = null
    var emojiPicker: EmojiPickerView? = null
    /** The letters' geometry, once the board has been laid out. */
    var currentGeometry: KeyboardGeometry? = null
    /** The page the board shows: LETTERS, a symbols page or the edit page. */
    private var board = LETTERS
    /**
     * Starts one window back, so the first shift tap never counts as a double tap: a tap at uptime
     * 100 gives 100 - (-300) = 400, which is not under 300.
     */
    private var lastShiftTap = -DOUBLE_TAP_MS

    /**
     * Follows the letters layout last shown; until a letters page has been laid out, it falls back
     * to the alphabet of the configured language.
     */
    val boardAlphabet: Alphabet
        get() = currentLayoutAlphabet ?: Alphabet.forLanguage(config.language)
    private var currentLayoutAlphabet: Alphabet? = null

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, and because
     * onDestroy must unregister this same instance.
     */
    private val prefsListener = SharedPreferences.OnSharedPreferenceChangeListener { prefs, key ->
        onPrefsChanged(prefs, key)
    }

    inner class TouchEngine {
        fun hasActivePointers(): Boolean = keyboardView?.hasActivePointers() == true
        fun swipeHeldSince(tStart: Long): Boolean = keyboardView?.swipeHeldSince(tStart) == true
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────

    override fun onCreate() {
        super.onCreate()
        // The database migrations must finish before readConfig runs, since get() blocks until the
        // submitted task completes.
        TraceRecorder.install(this)
        // The migrations touch the database, which Room keeps off the main thread; config waits for them.
        dbExecutor.submit { KeyboardConfig.migrate(this) }.get()
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        config = readConfig(prefs)
        prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        views.vibrator = getSystemService(Vibrator::class.java)
        // The composer pulls the resident predictors each time it decodes and reports each decode
        // to onDecoded.
        composer = WordComposer(::residentPredictorList, ::onDecoded)
        expansions.reloadExpansions()
        expansions.reloadChords()
        learner.reloadEmojiUses()
        // currentGeometry is still null at this point, so the load takes its geometry from the
        // letters layout.
        loadDictionaryAsync()
        clips.configure("create")
    }

    /**
     * Landscape and night mode come from the current resources configuration, so a rotation or
     * theme change needs a fresh read.
     */
    private fun readConfig(prefs: SharedPreferences): KeyboardConfig =
        KeyboardConfig.from(
            prefs, ScreenOrientation.landscape(resources.configuration, prefs),
            resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK ==
                Configuration.UI_MODE_NIGHT_YES,
        )

    /**
     * The old config is kept so that only changed language settings reload the dictionaries. The
     * subtype is requested, and the key arrangement applied, only when the active language itself
     * changed.
     */
    private fun onPrefsChanged(prefs: SharedPreferences, key: String?) {
        val old = config
        config = readConfig(prefs)
        if (key == "pref_clip_history") clips.configure("prefs")
        autofill?.configure()
        if (old.language != config.language || old.enabledLanguages != config.enabledLanguages ||
            old.languageMode != config.languageMode || old.britishSpelling != config.britishSpelling
        ) {
            loadDictionaryAsync()
            // Follow cues are kept only for languages that are still enabled.
            followCue.retain(config.enabledLanguages)
            languageSync.syncEnabledSubtypes()
            if (old.language != config.language) {
                languageSync.requestLanguageSubtype(config.language)
                languageSync.applyArrangementForLanguage(prefs, config.language)
            }
        }
        views.applyViewConfig()
        // Redraws the current page under the new settings; before a view exists there is nothing
        // to redraw.
        if (keyboardView != null) showBoard(board)
    }

    /**
     * Each call builds a fresh board, bar and container, so panels tied to the old view (clips,
     * emoji search, autofill, emoji picker) are reset first. The container reports height changes
     * in pixels, which views persists as a percentage.
     */
    override fun onCreateInputView(): View {
        clips.reset()
        emojiSearch.reset()
        autofill?.reset()
        emojiPicker = null
        val board = KeyboardView(this).also { it.listener = boardListener }
        val bar = SuggestionBarView(this).also { it.listener = barListener }
        val container = KeyboardContainerView(this, bar, board) { px -> views.persistHeightPct(px) }
        keyboardView = board
        suggestionBar = bar
        containerView = container
        // The view settings are applied before the first layout is shown.
        views.applyViewConfig()
        showBoard(LETTERS)
        return container
    }

    override fun onStartInput(attribute: EditorInfo?, restarting: Boolean) {
        super.onStartInput(attribute, restarting)
        editorState = EditorState.from(attribute, packageName)
        // EditorInfo gives -1 when the field does not know its selection, so both ends are raised
        // to 0; a missing end falls back to the start.
        selStart = attribute?.initialSelStart?.coerceAtLeast(0) ?: 0
        selEnd = attribute?.initialSelEnd?.coerceAtLeast(0) ?: selStart
        // Nothing is pending from the previous field, so no stale echo can match a caret in this
        // one.
        selectionLedger.reset(selStart, selEnd)
        languageSync.synchronizeLanguageOnStart()
        // A restart keeps the same field, so the word in hand and the commit history survive; a
        // new field clears them.
        if (!restarting) {
            if (endsCapsLockOnStart(restarting, true, shift.state == ShiftState.State.CAPS_LOCK)) {
                shift.state = ShiftState.State.NONE
            }
            autospace.cancel()
            commit.abandonWord()
            composer?.reset()
            commitMarks.clear()
            commitHistory.clear()
            spaceRun.end()
            commands.clearLineEdge()
        }
    }

    override fun onStartInputView(info: EditorInfo?, restarting: Boolean) {
        super.onStartInputView(info, restarting)
        val kind = editorState.fieldKind
        // A numeric field opens on the symbols page when the setting asks for it. Otherwise
        // letters are shown when the rules ask, when the field kind differs from the one the
        // layout was built for, or when the numpad had been opened automatically; in any other
        // case the page stays.
        when {
            opensOnNumpad(restarting, config.numpadForNumbers, kind == FieldKind.NUMERIC) -> {
                views.numpadAuto = true
                showBoard(KeyboardViews.SYMBOLS)
            }
            opensOnLetters(restarting, config.lettersOnNewField, board == LETTERS) || views.layoutFieldKind != kind ||
                views.numpadAuto -> {
                views.numpadAuto = false
                showBoard(LETTERS)
            }
        }
        views.applyViewConfig()
        autofill?.reattach()
        updateAutoShift()
        barContents.refreshPredictions()
    }

    override fun onUpdateSelection(
        oldSelStart: Int, oldSelEnd: Int, newSelStart: Int, newSelEnd: Int,
        candidatesStart: Int, candidatesEnd: Int,
    ) {
        super.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd)
        // Normalized before the ledger compares them with the carets it queued, which are stored
        // start-first.
        selStart = minOf(newSelStart, newSelEnd)
        selEnd = maxOf(newSelStart, newSelEnd)
        val now = SystemClock.uptimeMillis()
        // Our own edits come back here too; only a move of the user's ends the word in hand.
        if (selectionLedger.onUpdate(selStart, selEnd, now)) return
        commands.onUserMove(now)
        autospace.cancel()
        autospace.forget()
        commit.abandonWord()
        spaceRun.end()
        // A mid-word offer takes precedence; the word under the caret is reloaded only when no
        // offer was made and the rule allows it for this selection.
        if (!reopen.offerMidWord() && reopensWordUnderCursor(selectionLength(), selStart, selEnd)) {
            reopen.reloadWordUnderCursor()
        }
        updateAutoShift()
        barContents.refreshPredictions()
    }

    /**
     * Hiding the view commits the word in hand, while onFinishInput abandons it; staging zero
     * units clears any backspace slide left half done.
     */
    override fun onFinishInputView(finishingInput: Boolean) {
        autospace.cancel()
        commit.finalizePendingWord()
        emojiSearch.close("finish")
        clips.close("finish")
        views.closeEmojiPicker()
        autofill?.hide("finish")
        commands.clearSpacebarNotice()
        commit.clearTypingSpeed()
        commands.selecting = false
        backspace.stage(0, BackspaceUnit().granularity)
        super.onFinishInputView(finishingInput)
    }

    override fun onFinishInput() {
        autospace.cancel()
        commit.abandonWord()
        super.onFinishInput()
    }

    override fun onCurrentInputMethodSubtypeChanged(newSubtype: InputMethodSubtype?) {
        super.onCurrentInputMethodSubtypeChanged(newSubtype)
        languageSync.onSubtypeChanged(newSubtype)
    }

    /**
     * Returns null below API 30, so no inline suggestions are requested there.
     */
    override fun onCreateInlineSuggestionsRequest(uiExtras: Bundle): InlineSuggestionsRequest? =
        autofill?.request(uiExtras)

    override fun onInlineSuggestionsResponse(response: InlineSuggestionsResponse): Boolean =
        autofill?.onResponse(response) ?: false

    /**
     * readConfig depends on orientation and night mode, which this callback can change.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        config = readConfig(PreferenceManager.getDefaultSharedPreferences(this))
        views.applyViewConfig()
    }

    /**
     * Listeners and workers stop before the handler is cleared and the executor is shut down;
     * shutdown() lets tasks already queued finish but accepts no new ones.
     */
    override fun onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this)
            .unregisterOnSharedPreferenceChangeListener(prefsListener)
        views.backdrop.shutdown()
        clips.stop()
        learner.cancelUserDictReload()
        autospace.cancel()
        emojiSearch.cancelWordEnd()
        mainHandler.removeCallbacksAndMessages(null)
        dbExecutor.shutdown()
        super.onDestroy()
    }

    // ── The board ───────────────────────────────────────────────────────────

    /** Shows [name]: LETTERS, EDIT_PAGE or a symbols page. */
    private fun showBoard(name: String) {
        // Does nothing until the view exists. Only the letters page records its alphabet, so
        // symbol pages leave boardAlphabet on the last letters layout.
        val view = keyboardView ?: return
        val layout: KeyboardLayout = when (name) {
            LETTERS -> views.alphaLayout().also { currentLayoutAlphabet = it.alphabet }
            EDIT_PAGE -> views.editPageLayout()
            else -> views.symbolLayout(name)
        }
        board = name
        view.layout = layout
        updateAutoShift()
    }

    /**
     * The word in hand is committed before the page changes, so it is not decoded against the
     * wrong board.
     */
    fun toggleEditPage() {
        autospace.cancel()
        commit.finalizePendingWord()
        showBoard(if (board == EDIT_PAGE) LETTERS else EDIT_PAGE)
    }

    /**
     * Only the letters page gives the geometry that decoding uses; symbols and edit pages never
     * replace it.
     */
    internal fun onGeometry(geometry: KeyboardGeometry) {
        if (board != LETTERS) return
        currentGeometry = geometry
        residents.setGeometry(geometry)
    }

    // ── What the keyboard view reports ──────────────────────────────────────

    internal fun onToken(token: InputToken) {
        views.vibrateForKeyPress()
        if (emojiSearch.active) {
            emojiSearch.onToken(token)
            return
        }
        when (token) {
            is TapToken -> onLetterTap(token)
            is SwipeToken -> onSwipe(token)
        }
    }

    /**
     * A tap passes in turn through Ctrl handling, autospace retraction, word start, the composer
     * and the autospace arming. With no dictionary loaded, letters pile into lastLiteral: tapping
     * h then i under SHIFT writes "Hi".
     */
    private fun onLetterTap(token: TapToken) {
        val letter = boardAlphabet.charOf(token.code)
        commands.onKeyDown(letter.toString())
        if (commands.consumeCtrl(letter.toString())) return
        autospace.cancelAtKeyDown()
        spaceRun.end()
        if (letter == '\'') autospace.retractBeforeApostrophe(token.tStart)
        else autospace.retractBeforeLetter(letter, token.tStart, autospace.takeShiftAt())
        val composer = composer ?: return
        // A tap that starts a word while the other thumb is down may carry an apostrophe (l'amore).
        val rides = apostropheRides(config.apostropheStrokes, composer.hasPendingWord, engine.hasActivePointers())
        // startWord runs before the token reaches the composer, so the word records the shift in
        // force at its first letter.
        if (!composer.hasPendingWord) startWord()
        composer.onToken(if (rides) token.copy(rides = true) else token)
        // Without a dictionary yet nothing decodes: the letters are written as tapped.
        if (residentPredictorList().isEmpty()) {
            wordState.lastLiteral += letter
            replaceTentative(displayWord(wordState.lastLiteral))
        }
        commit.noteTouch(token)
        afterLetter()
        // A tapped apostrophe waits for its 's rather than for the autospace.
        if (!waitsForApostropheS(config.apostropheStrokes, letter == '\'')) autospace.armForTappedWord(wordState.lastLiteral)
        autospace.scheduleStaleTimeout()
    }

    /**
     * A swipe starts a new word when none is in hand, or when the word in hand already holds a
     * swipe and an autospace was inserted after it.
     */
    private fun onSwipe(token: SwipeToken) {
        val composer = composer ?: return
        commands.onKeyDown("")
        autospace.cancelAtKeyDown()
        spaceRun.end()
        // A swipe that starts a word ends the word before it.
        if (!composer.hasPendingWord || composer.hasSwipeToken() && autospace.inserted) {
            commit.finalizePendingWord()
            startWord()
        }
        // The frame is pushed before the token reaches the composer, so an undo returns to the
        // tentative word, token count and shift held before this swipe.
        gestureUndo.push(
            GestureUndo.State(
                wordState.tentativeWord, composer.tokenCount, shift.state, wordState.wordShift,
                wordState.swipeDecodeEmpty,
            ),
        )
        composer.onToken(token)
        commit.noteTouch(token)
        afterLetter()
        autospace.armForSwipedWord()
    }

    /** A new word takes the shift it starts under. */
    private fun startWord() {
        // A kept bar with no tentative word left is dropped before the new word starts.
        if (wordState.tentativeLength == 0 && wordState.keptBar != null) commit.abandonWord()
        wordState.wordShift = shift.state
        wordState.caseChosen = false
    }

    /**
     * A one-shot shift is released after the first letter; caps lock is left as it is.
     */
    private fun afterLetter() {
        if (shift.state == ShiftState.State.SHIFT) {
            shift.onLetterCommitted()
            keyboardView?.setShiftUppercase(shift.isShifted)
        }
    }

    /** The composer's decode of the word in hand reaches the field and the bar. */
    private fun onDecoded(decode: WordPredictor.Decode) {
        // Emoji search consumes the decode, using only its best word.
        if (emojiSearch.active) {
            emojiSearch.onDecoded(decode.candidates.firstOrNull()?.word)
            return
        }
        val swiped = composer?.hasSwipeToken() == true
        // Words the user rejected through retype are demoted before anything reads the candidates.
        val candidates = demoteRejected(decode.candidates, edits.retypeRejected)
        wordState.lastCandidates = candidates
        wordState.lastTentative = candidates.firstOrNull()
        wordState.lastLiteral = decode.literal
        wordState.lastLiteralScore = decode.literalScore
        wordState.candidateLanguages = provenanceOf(candidates)
        // Marks a swipe that decoded to nothing, so a later gesture undo can restore the flag.
        wordState.swipeDecodeEmpty = swiped && candidates.isEmpty()
        // Taps show what was typed (autocorrect waits for the commit); a swipe shows its best word.
        val lead = if (swiped) candidates.firstOrNull()?.word else decode.literal
        // A word seeded from the field keeps the case it is written in; a mid-word offer is only shown.
        if (!lead.isNullOrEmpty() && wordState.midWordOffer == null &&
            !lead.equals(wordState.tentativeWord, ignoreCase = true)) {
            replaceTentative(displayWord(lead))
        }
        // In private mode the decode still reaches the field, but no suggestions are pushed to the
        // bar.
        if (!editorState.privateMode) barContents.pushSuggestions()
    }

    /** What the keyboard view reports, handed to the service's handlers. */
    private val boardListener = object : KeyboardListener {
        override fun onToken(token: InputToken) = this@TalrotixIME.onToken(token)
        override fun onKey(key: Key, repeat: Boolean) = this@TalrotixIME.onKey(key, repeat)
        override fun onAlternate(key: Key, cell: String) = this@TalrotixIME.onAlternate(key, cell)
        override fun onMenuAction(index: Int) = this@TalrotixIME.onMenuAction(index)
        override fun onBackspaceSlide(units: Int, unit: BackspaceUnit) = this@TalrotixIME.onBackspaceSlide(units, unit)
        override fun onBackspaceCommit() = this@TalrotixIME.onBackspaceCommit()
        override fun onCursorSlide(steps: Int, words: Boolean) = this@TalrotixIME.onCursorSlide(steps, words)
        override fun onChord(chord: ChordKey) = this@TalrotixIME.onChord(chord)
        override fun onEdgeSwipe(output: String) = this@TalrotixIME.onEdgeSwipe(output)
        override fun onGeometry(geometry: KeyboardGeometry) = this@TalrotixIME.onGeometry(geometry)
    }

    /**
     * Bar picks go to the commit path, recent-word picks and bar adjustments to barContents, and
     * the bar's actions to commands.
     */
    private val barListener = object : SuggestionBarView.Listener {
        override fun onSuggestionPicked(word: String) = commit.onSuggestionPicked(word)
        override fun onCorrectionPicked(word: String) = commit.onCorrectionPicked(word)
        override fun onRecentPicked(back: Int, word: String) = barContents.onRecentPicked(back, word)
        override fun onSuggestionBlocked(word: String, source: BarAdjust.BlockSource) =
            barContents.onSuggestionBlocked(word, source)
        override fun onSuggestionReinforced(word: String, delta: Int) =
            barContents.onSuggestionReinforced(word, delta)
        override fun onBarAction(index: Int) = commands.performBarAction(index)
        override fun onRetype() = edits.retypeCurrentWord()
    }

    internal fun onKey(key: Key, repeat: Boolean) {
        views.vibrateForKeyPress()
        if (emojiSearch.onKeyTap(key)) return
        when (key.type) {
            KeyType.CHAR -> {
                // An edit-page key says on the space bar what it did, read before it runs.
                val notice = if (board == EDIT_PAGE) commands.pageKeyNoticeText(key.output) else null
                onText(key.output)
                notice?.let(commands::showSpacebarNotice)
            }
            KeyType.SPACE -> onSpace()
            // Auto-repeat presses count as holds, not taps.
            KeyType.BACKSPACE -> backspace.onKey(tap = !repeat)
            KeyType.ENTER -> {
                commands.onKeyDown("\n")
                onEnter()
            }
            KeyType.SHIFT -> onShiftKey()
            KeyType.EMOJI -> views.openEmojiPicker()
            KeyType.MODE_ALPHA -> showBoard(LETTERS)
            // Tapping the symbols key flips between the two symbol pages; from any other page it
            // opens the first.
            KeyType.MODE_SYMBOLS -> showBoard(
                if (board == KeyboardViews.SYMBOLS) KeyboardViews.SYMBOLS2 else KeyboardViews.SYMBOLS,
            )
            else -> {}
        }
    }

    /** A key's or cell's output: an action, a combo or text to write. */
    private fun onText(output: String) {
        if (output.isEmpty()) return
        // An apostrophe may continue the word in hand (it' towards it's) instead of ending it.
        val held = composer
        if (output == "'" && held != null && held.hasPendingWord &&
            swipedWordMayJoin(config.apostropheStrokes, held.hasSwipeToken()) && joinsAtApostrophe(wordState.tentativeWord)
        ) {
            val code = boardAlphabet.apostrophe
            val g = currentGeometry?.takeIf { it.hasKey(code) }
            val now = SystemClock.uptimeMillis()
            // The apostrophe is fed back as a tap at its key's centre, or at (0, 0) when the
            // geometry lacks that key, so the word in hand continues.
            return onLetterTap(TapToken(StreamId.LEFT, code, g?.centerX(code) ?: 0f, g?.centerY(code) ?: 0f, false, now, now))
        }
        commands.onKeyDown(output)
        if (commands.consumeCtrl(output)) return
        if (commands.performIfAction(output)) return
        autospace.cancelAtKeyDown()
        spaceRun.end()
        commit.finalizePendingWord()
        // Whether the space before the caret is the autospace's own is read before eatBefore can
        // remove it.
        val owned = autospace.ownsSpace()
        autospace.eatBefore(output)
        // Output with no letter or digit, such as punctuation, also clears the space the autospace
        // left before it.
        if (output.none { it.isLetterOrDigit() }) autospace.eatSpaceless()
        commitTracked(output)
        // Checks the two characters after the caret before the space is added, so no space is
        // doubled.
        if (spaceFollowsMark(config.autospace, owned, output, ich.textAfterCursor(2), config.noSpaceBefore)) {
            commitTracked(" ")
            autospace.inserted = true
            autospace.afterMark = true
        }
        updateAutoShift()
        barContents.refreshPredictions()
    }

    internal fun onAlternate(key: Key, cell: String) {
        if (emojiSearch.onAlternate(cell)) return
        // Shift-case cells recase the word in hand instead of writing text.
        if (cell in LayoutMutations.SHIFT_CASE_CELLS) {
            edits.recaseWordInHand(cell)
            return
        }
        // A cell that names an action runs it; any other cell is written as text.
        onText(ActionRow.actionForGlyph(cell)?.output ?: cell)
    }

    internal fun onMenuAction(index: Int) = commands.performMenuAction(index)

    internal fun onBackspaceSlide(units: Int, unit: BackspaceUnit) = backspace.stage(units, unit.granularity)

    internal fun onBackspaceCommit() = backspace.commitStaged()

    /** A slide along the space bar moves the caret [steps] characters, or words, right (left when negative). */
    internal fun onCursorSlide(steps: Int, words: Boolean) {
        val combo = KeyCombo(words, false, false, if (steps < 0) "left" else "right")
        repeat(abs(steps)) { commands.sendKeyCombo(combo) }
    }

    internal fun onChord(chord: ChordKey) {
        // A chord with no mapping does nothing.
        expansions.chordMap[chord]?.let { onText(it) }
    }

    internal fun onEdgeSwipe(output: String) = onText(output)

    private fun onSpace() {
        commands.onKeyDown(" ")
        if (commands.consumeCtrl(" ")) return
        autospace.cancel()
        commit.finalizePendingWord()
        // Reports whether the run of spaces ending at the expected caret swallowed a space, and
        // how.
        val swallowed = spaceRun.swallowed(cursorExpected())
        var verdict = tidySpaceTap(
            ich.textBeforeCursor(3) ?: "", config.doubleSpacePeriod, autospace.inserted, swallowed,
        )
        // Without tidy spaces only the double-space period changes what a space does.
        if (!config.tidySpaces && verdict == SpaceTap.SWALLOW) verdict = SpaceTap.WRITE
        when (verdict) {
            SpaceTap.WRITE -> {
                commitMarks.spaceAt(cursorExpected())
                commitTracked(" ")
            }
            SpaceTap.SENTENCE_END -> {
                // The space before the caret becomes ". ", which deletes one char and writes two;
                // expectAfter moves the expected caret on by one.
                ich.replaceBeforeCursor(1, ". ")
                expectAfter(1, 2)
            }
            SpaceTap.SWALLOW -> {}
        }
        // When the run reports nothing swallowed, the tap is recorded as WRITE.
        spaceRun.record(verdict, swallowed ?: SpaceTap.WRITE, cursorExpected())
        // A swallowed space leaves the keyboard's space in the field, still its own.
        if (verdict != SpaceTap.SWALLOW) autospace.forget()
        // Returns to letters after a space when the setting and the current page call for it.
        if (lettersAfterSpace(config.lettersAfterSpace, board)) showBoard(LETTERS)
        updateAutoShift()
        barContents.refreshPredictions()
    }

    private fun onShiftKey() {
        autospace.stopRetractClockAtShift()
        // A tap that recases the word in hand does not change the shift state.
        if (edits.recaseOnShiftTap()) return
        val now = SystemClock.uptimeMillis()
        // NONE goes to SHIFT; SHIFT goes to CAPS_LOCK when tapped again within 300 ms, and to NONE
        // otherwise; CAPS_LOCK goes to NONE. Taps at 1000 and 1200 give CAPS_LOCK, while 1000 and
        // 1400 give NONE.
        shift.state = when (shift.state) {
            ShiftState.State.NONE -> ShiftState.State.SHIFT
            ShiftState.State.SHIFT ->
                if (now - lastShiftTap < DOUBLE_TAP_MS) ShiftState.State.CAPS_LOCK else ShiftState.State.NONE
            ShiftState.State.CAPS_LOCK -> ShiftState.State.NONE
        }
        lastShiftTap = now
        keyboardView?.setShiftUppercase(shift.isShifted)
    }

    fun onEnter() {
        autospace.cancel()
        commit.finalizePendingWord()
        // Enter writes a newline or runs the field's editor action, chosen from the field, the
        // configured action and the hold-to-send setting.
        when (val r = EnterBehavior.tap(editorState, config.enterAction, config.enterHoldSends)) {
            EnterBehavior.Result.Newline -> commitTracked("\n")
            is EnterBehavior.Result.Action -> currentInputConnection?.performEditorAction(r.id)
        }
        spaceRun.end()
        updateAutoShift()
        barContents.refreshPredictions()
    }

    // ── Editor plumbing ─────────────────────────────────────────────────────

    /** The cached selection's length, as the field last reported it. */
    fun selectionLength(): Int = selEnd - selStart

    /** Where the caret is once our own edits have landed. */
    fun cursorExpected(): Int = selectionLedger.start

    /** Our own edit at the caret: [deleted] chars before it removed, [inserted] written. Unless
     *  [settled] (the caller told the commit history itself), the history follows the edit. */
    fun expectAfter(deleted: Int, inserted: Int, settled: Boolean = false) {
        // The caret is read before the ledger moves, so the history sees where the edit began.
        val at = cursorExpected()
        selectionLedger.expectAfter(deleted, inserted)
        if (!settled) commitHistory.onEdit(at, deleted, inserted)
    }

    fun expectAt(start: Int, end: Int = start) = selectionLedger.expectAt(start, end)

    fun forgetCommitMarks() = commitMarks.clear()

    /** Writes [text] at the caret as our own edit. */
    fun commitTracked(text: String) {
        // The expected caret advances by the written length, with nothing deleted.
        ich.commitText(text)
        expectAfter(0, text.length)
    }

    /** Rewrites the tentative word in the field to [text]. */
    fun replaceTentative(text: String) {
        // When the field holds exactly the tentative word, an edit is computed between the old
        // text and the new. When the two lengths differ, the whole field length is dropped and the
        // text written in full: a tentativeLength of 3 with the word "hello" drops 3 and writes
        // the text.
        val edit = if (wordState.tentativeLength == wordState.tentativeWord.length) {
            TentativeEdit.between(wordState.tentativeWord, text)
        } else {
            TentativeEdit.Edit(wordState.tentativeLength, text)
        }
        if (!edit.writesNothing) {
            // A drop runs inside a batch edit with the commit; a pure insert is a single commit.
            if (edit.drop > 0) ich.replaceBeforeCursor(edit.drop, edit.add) else ich.commitText(edit.add)
            expectAfter(edit.drop, edit.add.length)
        }
        // Both the text and its field length are set to the new word, so later edits line up.
        wordState.tentativeWord = text
        wordState.tentativeLength = text.length
    }

    /** A decoded word as the word's shift writes it. */
    fun displayWord(word: String): String = when (wordState.wordShift) {
        ShiftState.State.NONE -> word
        ShiftState.State.SHIFT -> word.replaceFirstChar { it.uppercaseChar() }
        ShiftState.State.CAPS_LOCK -> word.uppercase()
    }

    /** Shift is due at a sentence start, in a field that asks for capitals, while automatic capitals are on. */
    fun updateAutoShift() {
        // Auto-capitals need the setting on and the field's input type to ask for sentence, word
        // or character capitals.
        val caps = config.autoCapitalize && (currentInputEditorInfo?.inputType ?: 0) and CAPS_FLAGS != 0
        if (board != LETTERS || wordState.tentativeLength > 0 || !caps) {
            shift.autoShift(false)
        } else {
            // Checks the last 64 characters for a sentence start; with no connection the read is
            // null, which gives no shift.
            shift.autoShift(ich.textBeforeCursor(64)?.let(::startsNewSentence) == true)
        }
        keyboardView?.setShiftUppercase(shift.isShifted)
    }

    /** The word in hand ended: a dictionary install held for it may run now. */
    fun wordEnded() {
        // The install stays held for as long as a tentative word or a pending composer word
        // remains.
        residents.releaseInstall(holdsDictionaryInstall(wordState.tentativeLength, composer?.hasPendingWord == true))
    }

    // ── Languages and dictionaries ──────────────────────────────────────────

    fun loadDictionaryAsync() {
        // Before the letters page is laid out, the geometry is built from the letters layout; the
        // lambda still prefers a real geometry once it arrives.
        val geometry = currentGeometry ?: views.alphaLayout().let { KeyboardGeometry.of(it.keys, it.alphabet) }
        residents.load(
            config = { config },
            geometry = { currentGeometry ?: geometry },
            wordPending = { holdsDictionaryInstall(wordState.tentativeLength, composer?.hasPendingWord == true) },
            onStale = { learner.scheduleUserDictReload() },
            onReady = { barContents.refreshPredictions() },
        )
    }

    fun residentLanguages(): List<String> = residents.languages(config.language)

    fun predictorFor(lang: String): WordPredictor? = residents.predictorFor(lang, config.language)

    fun countsFor(lang: String): ConcurrentHashMap<String, Int> = residents.countsFor(lang, config.language)

    fun casesFor(lang: String): ConcurrentHashMap<String, DictionaryLoader.LearnedCase> = residents.casesFor(lang)

    /** The language [word] is taken to be in: its candidate's, else the active one when it holds
     *  the word, else the resident that holds it most. */
    fun languageOf(word: String): String {
        // A candidate's recorded language wins; for example, if "hund" was decoded as German, that
        // is returned.
        wordState.candidateLanguages[word.lowercase()]?.let { return it }
        val held = residents.heldBy(word, config.language)
        // The active language is kept when no resident holds the word or when it holds the word
        // itself; otherwise the resident with the highest count wins. held is non-empty at this
        // point.
        if (held.isEmpty() || config.language in held) return config.language
        return held.maxByOrNull { it.value }!!.key
    }

    /** The language a learned [word] is filed under: [lang] when it is resident, else the active one. */
    @Suppress("UNUSED_PARAMETER")
    fun filedLanguage(word: String, lang: String, seeded: Boolean = false): String =
        if (lang in residentLanguages()) lang else config.language

    /** The resident predictors, the active language's first. */
    private fun residentPredictorList(): List<WordPredictor> =
        listOfNotNull(residents.predictor, residents.secondaryPredictor, residents.extraPredictor)

    /**
     * Languages without a predictor are left out.
     */
    private fun residentPredictors(): List<Pair<String, WordPredictor>> =
        residentLanguages().mapNotNull { lang -> predictorFor(lang)?.let { lang to it } }

    /**
     * Asks whether [word] may continue past an apostrophe, using the resident predictors, the
     * board's alphabet, and the elision rules of the resident languages.
     */
    fun joinsAtApostrophe(word: String): Boolean {
        val langs = residentLanguages()
        return apostropheJoins(word, residentPredictors(), boardAlphabet, elidingEnabled(langs), elisionHeadsFor(langs))
    }

    fun contractionOpenInHand(word: String): Boolean = contractionOpen(word, residentPredictors(), boardAlphabet)

    companion object {
        const val LETTERS = "letters"
        const val EDIT_PAGE = "edit_page"
        // The window for a second shift tap to turn SHIFT into caps lock.
        private const val DOUBLE_TAP_MS = 300L
        // Any one of the three capital flags turns automatic capitals on.
        private const val CAPS_FLAGS = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or
            InputType.TYPE_TEXT_FLAG_CAP_WORDS or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
    }
}
