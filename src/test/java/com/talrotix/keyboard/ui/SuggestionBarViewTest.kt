/*
 * Drives SuggestionBarView under Robolectric with a fixed 1080 by 132 layout and three words,
 * sending synthetic touches and checking the listener calls that result. Each callback appends one
 * text line to a shared list, so a single comparison checks the order and arguments of every
 * event.
 */
package com.talrotix.keyboard.ui

import android.os.Looper
import android.view.MotionEvent
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SuggestionBarViewTest {
    /**
     * JUnit builds a new test object for each test method, so every test starts with this list
     * empty.
     */
    private val got = ArrayList<String>()
    private val bar = SuggestionBarView(RuntimeEnvironment.getApplication()).apply {
        listener = object : SuggestionBarView.Listener {
            override fun onSuggestionPicked(word: String) { got += "pick $word" }
            override fun onCorrectionPicked(word: String) { got += "correct $word" }
            override fun onRecentPicked(back: Int, word: String) { got += "recent $back $word" }
            override fun onSuggestionBlocked(word: String, source: BarAdjust.BlockSource) { got += "block $word $source" }
            override fun onSuggestionReinforced(word: String, delta: Int) { got += "reinforce $word $delta" }
            override fun onBarAction(index: Int) { got += "action $index" }
            override fun onRetype() { got += "retype" }
        }
        // Touch handling works from the laid-out width; every x used below assumes this 1080 pixel
        // bar.
        measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(132, MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 132)
        setSuggestions(listOf("their", "there", "the").map { SuggestionBarView.Suggestion(it, 0, 0) }, 0)
    }

    private fun press(x: Float, holdMs: Long = 0, dx: Float = 0f, y: Float = 66f) {
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0))
        // Idling the main looper runs delayed callbacks due within holdMs before the up arrives,
        // so a held press is a long press. With holdMs 0 the up follows at once, as a tap.
        if (holdMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        bar.onTouchEvent(MotionEvent.obtain(0, holdMs, MotionEvent.ACTION_UP, x + dx, y, 0))
    }

    @Test fun showsThreeWordsAndReportsTapsAndBlocks() {
        val canvas = TextCanvas()
        bar.draw(canvas)
        assertEquals(listOf("their", "there", "the"), canvas.texts)
        assertTrue(bar.showsWords(listOf("their", "there", "the")))
        press(540f)
        // By the expected list, x 540 picks the middle word, while a 600 ms hold at x 180 blocks
        // the first word instead of picking it.
        press(180f, holdMs = 600)
        assertEquals(listOf("pick there", "block their LIVE"), got)
    }

    @Test fun adjustSlideReinforcesAndCorrectionChipsReportCorrections() {
        bar.reinforceIncrement = 2
        // A held press on the last word that slides 100 px right is expected to report a delta of
        // 8 with this increment of 2.
        press(900f, holdMs = 600, dx = 100f)
        bar.showCorrection(listOf("teh", "the").map { SuggestionBarView.Suggestion(it, 0, 0) }, 0)
        assertTrue(!bar.showsWords(listOf("their", "there", "the")))
        press(800f)
        assertEquals(listOf("reinforce the 8", "correct the"), got)
    }

    @Test fun recentColumnsPickReadingsByTapAndSwipe() {
        bar.tallFactor = 1.5f
        bar.setRecent(listOf(SuggestionBarView.RecentColumn("form", "from", "forum", 1, listOf(0, 0, 0)),
            SuggestionBarView.RecentColumn("teh", "the", null, 0, listOf(0, 0, 0))))
        // Taps at y 20 hit the recent row, and each picks its column's second reading along with
        // that column's back value.
        press(200f, y = 20f)
        press(800f, y = 20f)
        bar.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200f, 20f, 0))
        // A 60 px downward drag on the first column picks its third reading instead.
        bar.onTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 200f, 80f, 0))
        assertEquals(listOf("recent 1 from", "recent 0 the", "recent 1 forum"), got)
    }
}
