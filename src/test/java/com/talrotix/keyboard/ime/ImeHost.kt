package com.talrotix.keyboard.ime

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View.MeasureSpec
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.stubs.StubKeystore
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The host's part, under Robolectric: creates the service, binds an EditText to it (its EditorInfo and
 * InputConnection), opens the input view, and delivers touches on the keys as MotionEvents, with the
 * selection callbacks the system would send.
 */
class ImeHost(type: Int = InputType.TYPE_CLASS_TEXT, options: Int = 0, given: EditText? = null) {
    val field: EditText
    val ime: TalrotixIME
    private var sel = 0 to 0
    private val looper = shadowOf(Looper.getMainLooper())

    init {
        field = given ?: Robolectric.buildActivity(Activity::class.java).setup().get().let { activity ->
            EditText(activity).apply { inputType = type; imeOptions = options }.also(activity::setContentView)
        }
        StubKeystore.install()
        ime = Robolectric.buildService(TalrotixIME::class.java).create().get()
        ime.onCreateInputView()
        startInput()
        layOut()
        // The dictionary loads on its own threads and installs on the main one.
        for (i in 0 until 500) {
            looper.idle()
            if (ime.residents.predictor != null) break
            Thread.sleep(20)
        }
    }

    /** Binds the field afresh, as the system does when it gains focus: its input starts, then the input view. */
    fun startInput() {
        // What the system's InputMethodManager writes before the field fills in the rest.
        val info = EditorInfo().apply { packageName = field.context.packageName; fieldId = field.id }
        (ime.onCreateInputMethodInterface() as InputMethod).startInput(field.onCreateInputConnection(info), info)
        ime.onStartInputView(info, false)
    }

    val text: String get() = this.field.text.toString()

    /** Measures and lays out the input view 1080 px wide, as the window does after it changed. */
    fun layOut() {
        val view = ime.containerView!!
        view.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        view.layout(0, 0, 1080, view.measuredHeight)
    }

    fun key(pick: (Key) -> Boolean): Key = ime.keyboardView!!.layout!!.keys.first(pick)

    fun touch(action: Int, key: Key, dx: Float = 0f) {
        val board = ime.keyboardView!!
        val now = SystemClock.uptimeMillis()
        val x = (key.x + key.w / 2) * board.width + dx
        val y = (key.y + key.h / 2) * board.height
        board.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        looper.idleFor(Duration.ofMillis(30))
    }

    fun tap(pick: (Key) -> Boolean) {
        val k = key(pick)
        touch(MotionEvent.ACTION_DOWN, k)
        touch(MotionEvent.ACTION_UP, k)
        echo()
    }

    fun tap(type: KeyType) = tap { it.type == type }

    /** Taps the keys that write [text]: shift for capitals, the symbols page for what the letters lack. */
    fun type(text: String) = text.forEach { c ->
        val lower = c.lowercaseChar().toString()
        when {
            c == ' ' -> tap(KeyType.SPACE)
            c == '\n' -> tap(KeyType.ENTER)
            ime.keyboardView!!.layout!!.keys.any { it.output == lower } -> {
                if (c.isUpperCase() && !ime.shift.isShifted) tap(KeyType.SHIFT)
                tap { it.output == lower }
            }
            else -> {
                tap(KeyType.MODE_SYMBOLS)
                if (ime.keyboardView!!.layout!!.keys.none { it.output == lower }) tap(KeyType.MODE_SYMBOLS)
                tap { it.output == lower }
                tap(KeyType.MODE_ALPHA)
            }
        }
    }

    /** Taps the bar's cell of [action]: the action row splits the bar into equal cells, in barActions order. */
    fun barAction(action: EditorAction) {
        val bar = ime.suggestionBar!!
        val x = bar.width * (ime.commands.barActions.indexOf(action) + 0.5f) / ime.commands.barActions.size
        for (a in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, x, bar.height / 2f, 0))
        }
        echo()
    }

    /** The selection callback the system sends after the field changed. */
    fun echo() {
        looper.idle()
        val now = field.selectionStart to field.selectionEnd
        if (now != sel) ime.onUpdateSelection(sel.first, sel.second, now.first, now.second, -1, -1)
        sel = now
    }

    companion object {
        /** The database is process-wide: what earlier tests learned or blocked is forgotten first. */
        fun forgetLearning() = stored { clearAllTables() }

        /**
         * Writes to the database off the main thread, as it asks; rows stored before the service is
         * created load with it.
         */
        fun stored(rows: TalrotixDb.() -> Unit) =
            Thread { TalrotixDb.get(RuntimeEnvironment.getApplication()).rows() }.apply { start() }.join()
    }
}
