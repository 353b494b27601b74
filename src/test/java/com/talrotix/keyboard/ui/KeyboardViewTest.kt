/*
 * Tests KeyboardView touch handling and drawing against the qwerty layout from assets, laid out at
 * 1080 by 720 px. The listener turns each callback into one entry in got. Each test therefore
 * feeds synthetic MotionEvents through touch and compares got with the expected sequence of
 * tokens, key types and labelled strings. TextCanvas captures drawn strings so labels can be
 * checked without reading pixels. Event times spread each gesture over milliseconds, and the long
 * press needs the main looper advanced so its timer can fire.
 */
package com.talrotix.keyboard.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.ime.ImeHost
import com.talrotix.keyboard.keys.BackspaceUnit
import com.talrotix.keyboard.keys.ChordKey
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.layout.LayoutLoader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Records the texts a draw writes. */
class TextCanvas : Canvas(Bitmap.createBitmap(1080, 720, Bitmap.Config.ARGB_8888)) {
    /**
     * Only the String overload of drawText is overridden, so text drawn through other overloads is
     * not recorded.
     */
    val texts = ArrayList<String>()
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) { texts += text }
}

@RunWith(RobolectricTestRunner::class)
class KeyboardViewTest {
    private val app = RuntimeEnvironment.getApplication()
    private val page = LayoutLoader.load(app.assets, "layouts/qwerty.json")
    private val got = ArrayList<Any>()
    private val view = KeyboardView(app).apply {
        // onKey records only the key type, and onGeometry records nothing, so geometry updates
        // never show up in got.
        listener = object : KeyboardListener {
            override fun onToken(token: InputToken) { got += token }
            override fun onKey(key: Key, repeat: Boolean) { got += key.type }
            override fun onAlternate(key: Key, cell: String) { got += "alt $cell" }
            override fun onMenuAction(index: Int) { got += "menu $index" }
            override fun onBackspaceSlide(units: Int, unit: BackspaceUnit) { got += "stage $units" }
            override fun onBackspaceCommit() { got += "commit" }
            override fun onCursorSlide(steps: Int, words: Boolean) { got += "cursor $steps" }
            override fun onChord(chord: ChordKey) { got += chord }
            override fun onEdgeSwipe(output: String) { got += "edge $output" }
            override fun onGeometry(geometry: KeyboardGeometry) {}
        }
        layout = page
        // A fixed 1080 by 720 layout lets the layout's fractional key positions map to known
        // pixels.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(720, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 720)
    }

    /**
     * Key geometry is in fractions of the board, so the centre is at (x + w/2) * 1080 and (y +
     * h/2) * 720. For example, a key at x 0.1 with w 0.1 is centred at 162 px.
     */
    private fun at(pick: (Key) -> Boolean) = page.keys.first(pick).let { floatArrayOf((it.x + it.w / 2) * 1080, (it.y + it.h / 2) * 720) }
    private fun at(c: Char) = at { it.output == c.toString() }
    /**
     * dx shifts only x, for slides along a row. Every event shares a downTime of 1000.
     */
    private fun touch(action: Int, p: FloatArray, t: Long, dx: Float = 0f) =
        view.onTouchEvent(MotionEvent.obtain(1000, t, action, p[0] + dx, p[1], 0))

    @Test fun drawsLabelsAndShiftedLabels() {
        val canvas = TextCanvas()
        view.draw(canvas)
        assertTrue(canvas.texts.containsAll(listOf("q", "t", "m")))
        // setShiftUppercase switches the drawn labels to capitals. The canvas is cleared so only
        // the second draw is checked.
        view.setShiftUppercase(true)
        canvas.texts.clear()
        view.draw(canvas)
        assertTrue(canvas.texts.containsAll(listOf("Q", "T", "M")))
    }

    @Test fun tapYieldsTapTokenAndDragYieldsSwipeToken() {
        touch(MotionEvent.ACTION_DOWN, at('t'), 1000)
        // A 60 ms press and lift in place yields exactly one TapToken carrying the key's alphabet
        // code.
        touch(MotionEvent.ACTION_UP, at('t'), 1060)
        assertEquals(page.alphabet.codeOf('t'), (got.single() as TapToken).code)
        got.clear()
        touch(MotionEvent.ACTION_DOWN, at('t'), 2000)
        touch(MotionEvent.ACTION_MOVE, at('h'), 2050)
        touch(MotionEvent.ACTION_MOVE, at('e'), 2100)
        touch(MotionEvent.ACTION_UP, at('e'), 2150)
        // Passing over h and then e within 150 ms yields one SwipeToken whose key contacts spell
        // "the" in order, and no tap.
        val swipe = got.single() as SwipeToken
        assertEquals("the".map { page.alphabet.codeOf(it) }, swipe.keyContacts.map { it.code })
    }

    @Test fun longPressOpensPopupAndLiftPicksCell() {
        touch(MotionEvent.ACTION_DOWN, at('e'), 1000)
        // Advancing the looper 400 ms lets the long-press timer fire while the finger is still
        // down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        touch(MotionEvent.ACTION_MOVE, at('e'), 1400, dx = 3f)
        touch(MotionEvent.ACTION_UP, at('e'), 1450, dx = 3f)
        // After the small move and the lift, the only entry is the alternate "alt 3", with no tap
        // or key event.
        assertEquals(listOf<Any>("alt 3"), got)
    }

    @Test fun backspaceSlideStagesWordsAndCommitsAtLift() {
        val bs = at { it.type == KeyType.BACKSPACE }
        touch(MotionEvent.ACTION_DOWN, bs, 1000)
        for ((i, dx) in listOf(-20f, -45f, -85f).withIndex()) touch(MotionEvent.ACTION_MOVE, bs, 1020L + i * 20, dx)
        touch(MotionEvent.ACTION_UP, bs, 1100, -85f)
        // Leftward moves of 20, 45 and 85 px yield exactly stage 1 then stage 2. The lift commits
        // once and sends no backspace key.
        assertEquals(listOf<Any>("stage 1", "stage 2", "commit"), got)
    }

    @Test fun spaceSlideMovesCursorByItsSteps() {
        val space = at { it.type == KeyType.SPACE }
        touch(MotionEvent.ACTION_DOWN, space, 1000)
        touch(MotionEvent.ACTION_MOVE, space, 1020, 20f)
        touch(MotionEvent.ACTION_MOVE, space, 1040, 40f)
        touch(MotionEvent.ACTION_UP, space, 1060, 40f)
        // Moves of 20 and then 40 px to the right report cursor 1 then cursor 2. The lift at the
        // same 40 px adds nothing, and no space key is sent.
        assertEquals(listOf<Any>("cursor 1", "cursor 2"), got)
    }

    @Test fun heldModeKeyMakesChordAndSwallowsItsOwnTap() {
        val mode = at { it.type == KeyType.MODE_SYMBOLS }
        touch(MotionEvent.ACTION_DOWN, mode, 1000)
        val a = at('a')
        // The long obtain form carries both pointers' ids and coordinates. Pointer index 1 is
        // packed into the action with ACTION_POINTER_INDEX_SHIFT, and pointer 0 stays on the mode
        // key.
        view.onTouchEvent(MotionEvent.obtain(1000, 1200, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, arrayOf(ptr(0), ptr(1)), arrayOf(coords(mode), coords(a)), 0, 0, 1f, 1f, 0, 0, 0, 0))
        view.onTouchEvent(MotionEvent.obtain(1000, 1250, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT),
            2, arrayOf(ptr(0), ptr(1)), arrayOf(coords(mode), coords(a)), 0, 0, 1f, 1f, 0, 0, 0, 0))
        touch(MotionEvent.ACTION_UP, mode, 1300)
        // A single ChordKey for MODE and a is the only entry, so lifting the held mode key
        // afterwards sends no key of its own.
        assertEquals(listOf<Any>(ChordKey(com.talrotix.keyboard.keys.ChordTrigger.MODE, 'a')), got)
    }

    @Test fun storedSymbolThatIsAlsoAGlyphIsDrawnAsText() {
        // This symbol row contains » and other marks. It is drawn on the symbols page of a full
        // ImeHost keyboard, and » must appear among the drawn texts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pref_symbol_rows_1", "« » ‹ › ¿ ¡ §").commit()
        val host = ImeHost()
        host.tap(KeyType.MODE_SYMBOLS)
        val canvas = TextCanvas()
        host.ime.keyboardView!!.draw(canvas)
        assertTrue("»" in canvas.texts)
    }

    /**
     * These helpers build the pointer properties and coordinates for the two-pointer events in the
     * chord case.
     */
    private fun ptr(id: Int) = MotionEvent.PointerProperties().apply { this.id = id }
    private fun coords(p: FloatArray) = MotionEvent.PointerCoords().apply { x = p[0]; y = p[1] }
}
