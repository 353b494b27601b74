/*
 * Builds an EmojiPickerView whose four callbacks all record into got, then fills its recents. It
 * taps two recent glyphs and then the back-to-letters button. Only the glyph callback (twice) and
 * the close callback (once) should fire, in the order of the taps.
 */
package com.talrotix.keyboard.ui

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EmojiPickerViewTest {
    /**
     * Collects TextViews depth-first. A TextView's own children are not searched, and a view that
     * is neither kind yields nothing.
     */
    private fun texts(v: View): List<TextView> =
        if (v is TextView) listOf(v) else (v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { texts(g.getChildAt(it)) } }.orEmpty()

    @Test fun opensWithRecentsAndReportsTappedGlyph() {
        val app = RuntimeEnvironment.getApplication()
        val got = ArrayList<String>()
        // The glyph callback comes first, then three fixed callbacks that add marker strings. The
        // delete and search markers must not appear here.
        val picker = EmojiPickerView(app, EmojiAssets(app), { got += it }, { got += "⌫" }, { got += "close" }, { got += "search" })
        picker.recents = EmojiRecents.ordered(listOf(EmojiRecents.Use("👍", 1, 5), EmojiRecents.Use("😀", 3, 1)))
        // Each glyph is found by its text, so the taps work whatever order ordered puts the
        // recents in.
        texts(picker).first { it.text == "👍" }.performClick()
        texts(picker).first { it.text == "😀" }.performClick()
        texts(picker).first { it.text == app.getString(com.talrotix.keyboard.R.string.emoji_back_to_letters) }.performClick()
        assertEquals(listOf("👍", "😀", "close"), got)
    }
}
