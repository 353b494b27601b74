/*
 * Tests the keyboard service under Robolectric by driving it the way a host app would, through
 * ImeHost. Each test first sets preferences or database rows, then calls start to bind a field,
 * then acts through one of three paths: command dispatch, a tap on the suggestion bar, or key
 * touches. It then checks the field's text, the clipboard, the preferences, or private view fields
 * read by reflection. After each step, echo reports the field's new selection to the service. The
 * keys list records every key event that the service sends through the bound connection.
 */
package com.talrotix.keyboard.ime

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.util.Size
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InlineSuggestion
import android.view.inputmethod.InlineSuggestionInfo
import android.view.inputmethod.InlineSuggestionsResponse
import android.view.inputmethod.InputMethod
import android.view.inputmethod.InputConnectionWrapper
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodSubtype
import android.widget.TextView
import android.widget.inline.InlineContentView
import android.widget.inline.InlinePresentationSpec
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.keys.ChordTrigger
import com.talrotix.keyboard.keys.EditPage
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.settings.BackdropStore
import com.talrotix.keyboard.ui.AutofillStripView
import com.talrotix.keyboard.ui.ClipPaneView
import com.talrotix.keyboard.ui.EmojiPickerView
import com.talrotix.keyboard.ui.EmojiSearchView
import com.talrotix.keyboard.ui.TextCanvas
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import java.time.Duration
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.concurrent.Executor
import java.util.function.Consumer

/** The fill service's side of an inline suggestion: each one renders as a plain content view. */
@Implements(InlineSuggestion::class)
class ShadowPill {
    /**
     * Calls back on the executor it is given with an empty content view, so the strip gets one
     * view per suggestion without a real fill service.
     */
    @Implementation
    fun inflate(context: Context, size: Size, executor: Executor, callback: Consumer<InlineContentView>) =
        executor.execute { callback.accept(InlineContentView(context)) }
}

/** Editor actions, clips, emoji, expansions, autofill, languages, dictation, backdrop and speed, driven through the service. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPill::class])
class EditorJobsTest {
    /**
     * This is set only by start, so every test must call start before it uses ime or field.
     */
    private lateinit var host: ImeHost
    private val ime get() = host.ime
    private val field get() = host.field
    private val looper get() = shadowOf(Looper.getMainLooper())
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)
    /**
     * Holds, in order, every KeyEvent the service sent through the connection, including ctrl
     * releases that go nowhere.
     */
    private val keys = mutableListOf<KeyEvent>()

    /**
     * ImeHost has already bound the field, so this binds it again through a recording wrapper. The
     * text is set afterwards with the caret at its end, for example at 3 for "abc". Then echo
     * tells the service the caret moved.
     */
    private fun start(type: Int = InputType.TYPE_CLASS_TEXT, text: String = "") {
        host = ImeHost(type)
        // The system hands the IME's key events to the focused view; a ctrl letter, which the keymap gives no
        // character, goes to its shortcut handler.
        val info = EditorInfo().apply { inputType = type }
        val ic = object : InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            override fun sendKeyEvent(e: KeyEvent): Boolean {
                keys += e
                // Ctrl combinations reach the shortcut handler only on their down event. Their up
                // events are recorded but not delivered.
                if (!e.isCtrlPressed) field.dispatchKeyEvent(e)
                else if (e.action == KeyEvent.ACTION_DOWN) field.onKeyShortcut(e.keyCode, e)
                return true
            }
        }
        (ime.onCreateInputMethodInterface() as InputMethod).restartInput(ic, info)
        field.setText(text)
        field.setSelection(text.length)
        echo()
    }

    private fun echo() = host.echo()
    private fun tapOutput(output: String) = host.tap { it.output == output }
    private fun type(text: String) = host.type(text)

    /**
     * Without echo, the service would keep acting on the selection it last heard about.
     */
    private fun select(from: Int, to: Int) {
        field.setSelection(from, to)
        echo()
    }

    /**
     * Runs the action by its output string straight through the command dispatcher, bypassing both
     * keys and bar.
     */
    private fun act(action: EditorAction) {
        ime.commands.performIfAction(action.output)
        echo()
    }

    private fun barAction(action: EditorAction) = host.barAction(action)

    /** Holds the mode key until the chord arms, taps [letter] with a second finger, then lifts the mode key. */
    private fun modeChord(letter: String) {
        val board = ime.keyboardView!!
        val mode = host.key { it.type == KeyType.MODE_SYMBOLS }
        val keys = listOf(mode, host.key { it.output == letter })
        host.touch(MotionEvent.ACTION_DOWN, mode)
        // Waits the board's own arming delay, so the second finger lands on an armed chord.
        looper.idleFor(Duration.ofMillis(board.chordArmMs))
        // Pointer 0 is the mode key and pointer 1 is the letter, matching the order of keys.
        val ids = Array(2) { i -> MotionEvent.PointerProperties().apply { id = i } }
        val at = Array(2) { i ->
            MotionEvent.PointerCoords().apply {
                // Key geometry is a fraction of the board, so the centre is scaled to pixels, as
                // ImeHost.touch does.
                x = (keys[i].x + keys[i].w / 2) * board.width
                y = (keys[i].y + keys[i].h / 2) * board.height
            }
        }
        val now = SystemClock.uptimeMillis()
        for (a in listOf(MotionEvent.ACTION_POINTER_DOWN, MotionEvent.ACTION_POINTER_UP)) {
            // Puts pointer index 1 into the action's index bits, so only the letter's finger goes
            // down and then up.
            val second = a or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT)
            board.dispatchTouchEvent(MotionEvent.obtain(now, now, second, 2, ids, at, 0, 0, 1f, 1f, 0, 0, 0, 0))
        }
        // The mode key is lifted last, after the letter's finger, so the chord completes while the
        // mode key is still held.
        host.touch(MotionEvent.ACTION_UP, mode)
    }

    /**
     * Blocks until an empty task on the service's database executor has run, then idles the main
     * looper so results posted back get handled.
     */
    private fun settle() {
        ime.dbExecutor.submit {}.get()
        looper.idle()
    }

    private val text get() = host.text
    /**
     * This is null when the clipboard holds no clip.
     */
    private val clipText get() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()
    private fun notice(): String? = ReflectionHelpers.getField(ime.keyboardView!!, "spacebarNotice")

    /**
     * The TextView case is checked first, so a text view is never searched as a group.
     */
    private fun View.texts(): List<TextView> = when (this) {
        is TextView -> listOf(this)
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    /**
     * Lists the view itself and then its descendants, depth first.
     */
    private fun View.all(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * Returns the first view of the type in that order, or null if there is none.
     */
    private inline fun <reified T : View> View.find(): T? = all().filterIsInstance<T>().firstOrNull()

    @Test fun copyThenPasteFromTheActionRowDuplicatesTheSelection() {
        // barAction finds a cell by the action's index in barActions, so both actions must be
        // enabled.
        prefs.edit().putStringSet("pref_bar_actions", setOf("COPY", "PASTE")).commit()
        start(text = "abc")
        select(0, 3)
        barAction(EditorAction.COPY)
        // Collapsing the selection to the end makes the paste insert rather than replace, giving
        // "abcabc".
        select(3, 3)
        barAction(EditorAction.PASTE)
        assertEquals("abcabc", text)
    }

    @Test fun ctrlCombosUndoAndSelectAll() {
        start(text = "hello")
        // CTRL_NEXT turns the next letter into a ctrl combo, so tapping "a" selects all the text
        // (0 to 5) instead of typing.
        act(EditorAction.CTRL_NEXT)
        tapOutput("a")
        assertEquals("hello", text)
        assertEquals(0 to 5, field.selectionStart to field.selectionEnd)
        // The list is cleared so that the first down event comes from UNDO.
        keys.clear()
        act(EditorAction.UNDO)
        val z = keys.first { it.action == KeyEvent.ACTION_DOWN }
        assertEquals(KeyEvent.KEYCODE_Z, z.keyCode)
        assertTrue(z.isCtrlPressed)
    }

    @Test fun copyLineCleanLinksAndDate() {
        start(text = "one\ntwo https://x.test/a?utm_source=q&id=3")
        // The caret is at the end, so the copied line is the second one.
        act(EditorAction.COPY_LINE)
        assertEquals("two https://x.test/a?utm_source=q&id=3", clipText)
        // Only the utm_source parameter is dropped; id=3 stays.
        act(EditorAction.CLEAN_LINKS)
        assertEquals("one\ntwo https://x.test/a?id=3", text)
        prefs.edit().putString("pref_date_style", "dotted").commit()
        // Lets the preference change take effect before DATE reads it.
        looper.idle()
        act(EditorAction.DATE)
        assertTrue(text.endsWith(LocalDate.now().format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))))
    }

    @Test fun cutLineClipsTheSpanItDeletes() {
        start(text = "ab\n\ncd")
        // A field whose first readback is stale, so the cut widens across the blank line.
        var stale = true
        val info = EditorInfo()
        val ic = object : InputConnectionWrapper(field.onCreateInputConnection(info), true) {
            override fun getSelectedText(flags: Int): CharSequence? =
                if (stale) "".also { stale = false } else super.getSelectedText(flags)
        }
        (ime.onCreateInputMethodInterface() as InputMethod).restartInput(ic, info)
        // The caret is at 6, the end of "ab\n\ncd", and the cut reaches back over the blank line
        // to just after "ab".
        act(EditorAction.CUT_LINE_BEFORE)
        assertEquals("ab", text)
        assertEquals("\n\ncd", clipText)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun spaceSlideMovesTheCaret() {
        start(text = "ab cd")
        val space = host.key { it.type == KeyType.SPACE }
        // The step is converted from dp to pixels. Moves of -step and then just past -2·step cross
        // two steps, so the caret goes from 5 to 3.
        val step = ime.config.spacebarStepDp * app.resources.displayMetrics.density
        host.touch(MotionEvent.ACTION_DOWN, space)
        for (dx in listOf(-step, -2 * step - 1)) host.touch(MotionEvent.ACTION_MOVE, space, dx)
        host.touch(MotionEvent.ACTION_UP, space, -2 * step - 1)
        echo()
        assertEquals("ab cd", text)
        assertEquals(3, field.selectionStart)
    }

    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the caret moves over laid-out text
    @Test fun editPageArrowsMoveAndSelectModeExtends() {
        // "ab  " puts the caret at 4, and the first left arrow takes it to 3.
        start(text = "ab  ")
        ime.toggleEditPage()
        tapOutput(EditorAction.ARROW_LEFT.output)
        assertEquals(3 to 3, field.selectionStart to field.selectionEnd)
        assertEquals(ime.getString(R.string.notice_arrow_left), ReflectionHelpers.getField<String>(ime.keyboardView, "spacebarNotice"))
        tapOutput(EditorAction.SELECT_MODE.output)
        // In select mode, two left arrows extend the selection from 3 back to 1, which covers "b
        // ".
        repeat(2) { tapOutput(EditorAction.ARROW_LEFT.output) }
        field.requestFocus() // the field cuts its selection only while focused
        tapOutput(EditorAction.CUT.output)
        assertEquals("b ", clipText)
    }

    @Test fun clipPaneTurnsHistoryOnListsCopiesAndPastesATap() {
        // Puts the clips key on the edit page at (0, 0) and stores the page serialized, so the
        // service reads it on start.
        val page = EditPage.DEFAULT.withKey(0, 0, EditorAction.CLIPS.output)
        prefs.edit().putString("pref_edit_page", page.serialize()).commit()
        start()
        ime.toggleEditPage()
        tapOutput(EditorAction.CLIPS.output)
        val pane = ime.containerView!!.find<ClipPaneView>()!!
        // History is turned on before any copy, so both of the later clips are recorded.
        pane.texts().first { it.text == ime.getString(R.string.clips_turn_on) }.performClick()
        looper.idle()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        clipboard.setPrimaryClip(ClipData.newPlainText("", "alpha"))
        clipboard.setPrimaryClip(ClipData.newPlainText("", "beta"))
        looper.idle()
        // Lays out again so the chips have sizes before their visibility is checked.
        host.layOut()
        val chips = pane.texts().filter { it.text.toString() in listOf("alpha", "beta") }
        assertEquals(2, chips.size)
        // Each chip shows inside the bar's slot, not cut off below it.
        assertTrue(chips.all { it.getGlobalVisibleRect(Rect()) })
        // The field is empty, so tapping the chip leaves exactly "alpha".
        chips.first { it.text.toString() == "alpha" }.performClick()
        echo()
        assertEquals("alpha", text)
    }

    @Test fun clipPaneIsRefusedInAPasswordField() {
        // History is on, so only the password variation can be what blocks the pane.
        prefs.edit().putBoolean("pref_clip_history", true).commit()
        start(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        act(EditorAction.CLIPS)
        assertEquals(null, ime.containerView!!.find<ClipPaneView>())
        assertEquals(ime.getString(com.talrotix.keyboard.R.string.clips_private), notice())
    }

    @Test fun expansionsExpandAtTheCursorOrOfferTheirTargets() {
        // Stored before the service is created: it loads them on creation.
        ImeHost.stored {
            expansions().assign("brb", listOf("be right back"))
            expansions().assign("omw", listOf("on my way", "on my way!"))
        }
        start(text = "brb")
        // Waits for the stored expansions to load before they are used.
        settle()
        // With the caret after "brb", the trigger is replaced by its single target.
        act(EditorAction.EXPANDIFY)
        assertEquals("be right back", text)
        field.append(" omw")
        field.setSelection(text.length)
        echo()
        // "omw" has two targets, so nothing is written and both are offered on the bar instead.
        act(EditorAction.EXPANDIFY)
        assertTrue(ime.suggestionBar!!.showsWords(listOf("on my way", "on my way!")))
    }

    @Test fun languageCyclesByChordAndActionAndFollowsTheSubtype() {
        // With two languages enabled, each cycle step switches between en and fr.
        prefs.edit().putStringSet("pref_enabled_languages", setOf("en", "fr")).commit()
        start()
        settle()
        val loaded = ime.residents.predictor
        modeChord("l")
        looper.idle()
        assertEquals("fr", prefs.getString("pref_language", null))
        // Switching language also switches the key arrangement.
        assertEquals("azerty", prefs.getString("pref_key_arrangement", null))
        // Polls for up to 500 rounds of 20 ms until a new predictor for fr replaces the one loaded
        // at start.
        repeat(500) { if (ime.residents.predictor !== loaded) return@repeat; looper.idle(); Thread.sleep(20) }
        assertNotEquals(loaded, ime.residents.predictor)
        // From fr, the next language wraps back to en.
        act(EditorAction.NEXT_LANGUAGE)
        looper.idle()
        assertEquals("en", prefs.getString("pref_language", null))
        (ime.onCreateInputMethodInterface() as InputMethod).changeInputMethodSubtype(
            InputMethodSubtype.InputMethodSubtypeBuilder().setSubtypeLocale("de_DE").setSubtypeMode("keyboard").build(),
        )
        // The de_DE subtype is read as language "de" with no looper idle, so the change applies
        // within the call.
        assertEquals("de", prefs.getString("pref_language", null))
    }

    @Test fun emojiPickerWritesAndCountsAGlyphAndSearchTakesLetters() {
        // A stored use: the service loads it, and the picker shows it among its recents.
        ImeHost.forgetLearning()
        ImeHost.stored { emojiUses().upsertAdd("😀", 1, 1L) }
        start()
        settle()
        host.tap(KeyType.EMOJI)
        ime.containerView!!.find<EmojiPickerView>()!!.texts().first { it.text.toString() == "😀" }.performClick()
        echo()
        assertEquals("😀", text)
        // The stored count of 1 plus this pick gives 2.
        assertEquals(2, ime.learner.emojiUses["😀"]!!.count)
        act(EditorAction.EMOJI_SEARCH)
        assertTrue(ime.emojiSearch.active)
        // While search is active, letters go to the query rather than the field.
        type("smi")
        assertEquals("😀", text)
        assertEquals("smi", ReflectionHelpers.getField<EmojiQuery>(ime.emojiSearch, "query").text)
        host.layOut()
        // After layout, the query line must take up visible height.
        assertTrue(ReflectionHelpers.getField<TextView>(ime.containerView!!.find<EmojiSearchView>(), "query").height > 0)
    }

    @Test fun inlineResponseShowsOnePillPerSuggestion() {
        start()
        val spec = InlinePresentationSpec.Builder(Size(10, 10), Size(100, 10)).build()
        // Builds a fresh suggestion on each call.
        val pill = {
            InlineSuggestion.newInlineSuggestion(
                InlineSuggestionInfo.newInlineSuggestionInfo(spec, InlineSuggestionInfo.SOURCE_AUTOFILL, null, InlineSuggestionInfo.TYPE_SUGGESTION, false),
            )
        }
        assertTrue(ime.onInlineSuggestionsResponse(InlineSuggestionsResponse.newInlineSuggestionsResponse(listOf(pill(), pill()))))
        // Runs the shadow's inflate callbacks and anything they post.
        looper.idle()
        val strip = ime.containerView!!.find<AutofillStripView>()!!
        assertEquals(2, strip.all().count { it is InlineContentView })
    }

    @Test fun dictateWithoutAVoiceKeyboardOpensTheDictationSettings() {
        start()
        // No voice keyboard is installed under Robolectric, so the action falls back to opening
        // settings.
        act(EditorAction.DICTATE)
        val intent = shadowOf(app).nextStartedActivity
        // The extra names the preference screen to open.
        assertEquals("pref_group_dictation", intent.getStringExtra("com.talrotix.keyboard.settings.SCREEN"))
    }

    @Test fun backdropIsDrawnBehindTheKeysAtTheConfiguredAlpha() {
        val image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888)
        BackdropStore.file(app).outputStream().use { image.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // The crop keeps the middle half of the width and the full height, given as fractions.
        prefs.edit().putString("pref_backdrop", "1").putString("pref_backdrop_crop", "0.25000,0.00000,0.75000,1.00000")
            .putInt("pref_backdrop_alpha", 60).commit()
        start()
        // Polls for up to 200 rounds of 20 ms while the backdrop decodes off the main thread.
        repeat(200) { if (ime.views.backdrop.bitmap != null) return@repeat; looper.idle(); Thread.sleep(20) }
        looper.idle()
        val container = ime.containerView!!
        assertNotNull(ReflectionHelpers.getField<Bitmap>(container, "backdrop"))
        // An alpha preference of 60 percent becomes 153 out of 255 (0.6 × 255).
        assertEquals(153, ReflectionHelpers.getField<android.graphics.Paint>(container, "backdropPaint").alpha)
    }

    @Test fun typingSpeedShowsALabelAfterAWord() {
        prefs.edit().putBoolean("pref_typing_speed", true).commit()
        start()
        // The trailing space ends the word, which is what triggers the label.
        type("hello ")
        val label: String? = ReflectionHelpers.getField(ime.keyboardView!!, "speedLabel")
        // The label is passed as the message so that a failure shows its value.
        assertTrue(label.toString(), label!!.matches(Regex("\\d+ wpm")))
    }

    @Test fun aToggleOnTheBarPostsItsNameAndState() {
        prefs.edit().putStringSet("pref_bar_actions", setOf("TOGGLE_NEXT_WORD")).commit()
        start()
        barAction(EditorAction.TOGGLE_NEXT_WORD)
        // The notice gives the toggle's name and its new state.
        assertEquals("Next word off", notice())
    }

    @Test fun heldChordTriggerShowsTheChordLabelOnItsKey() {
        // Binds the chord of mode plus 'w' to "wow", keyed by its encoded form.
        ImeHost.stored { chordShortcuts().assign(ChordKey(ChordTrigger.MODE, 'w').encode(), "wow") }
        start()
        settle()
        // Only the mode key is held, without a second finger, so the drawing shows the armed
        // chord's label.
        host.touch(MotionEvent.ACTION_DOWN, host.key { it.type == KeyType.MODE_SYMBOLS })
        val canvas = TextCanvas()
        // TextCanvas records each string drawn, so the label can be found among them.
        ime.keyboardView!!.draw(canvas)
        assertTrue("wow" in canvas.texts)
    }
}
