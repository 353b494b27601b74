/*
 * Checks that the container stacks a drag handle, the suggestion bar and the keyboard board. It
 * also checks that a drag on the handle resizes the board within the set bounds and reports the
 * final height through the callback. Finally, it swaps the board for an emoji picker and back.
 */
package com.talrotix.keyboard.ui

import android.view.MotionEvent
import android.view.View
import android.view.View.MeasureSpec
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardContainerViewTest {
    @Test fun handleDragResizesBoardWithinBoundsAndPersists() {
        val app = RuntimeEnvironment.getApplication()
        val board = KeyboardView(app)
        val dragged = ArrayList<Int>()
        val c = KeyboardContainerView(app, SuggestionBarView(app), board) { dragged += it }
        // The service then sets the board's height through the params the container gave it.
        board.layoutParams.height = 600
        // The handle, bar and height bounds are set before measuring, since they feed the measured
        // height.
        c.handleHeight = 30; c.barHeight = 130; c.setHeightBounds(400, 700)
        c.measure(MeasureSpec.makeMeasureSpec(1080, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        c.layout(0, 0, 1080, c.measuredHeight)
        // The measured height is handle 30 plus bar 130 plus board 600, giving 760.
        assertEquals(760, c.measuredHeight)
        val handle = c.getChildAt(0)
        handle.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 10f, 0))
        handle.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 500f, -40f, 0))
        // The finger moves from y 10 up to -300, which is 310 px. 600 + 310 = 910 exceeds the
        // upper bound of 700 and is clamped. Only the lift reports a height, and it does so once.
        handle.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 500f, -300f, 0))
        assertEquals(listOf(700), dragged)
        val picker = View(app)
        c.showEmojiPicker(picker, 200)
        // Showing the picker makes the board INVISIBLE rather than GONE, and hiding the picker
        // restores it.
        assertEquals(View.INVISIBLE, board.visibility)
        c.hideEmojiPicker(picker)
        assertEquals(View.VISIBLE, board.visibility)
    }
}
