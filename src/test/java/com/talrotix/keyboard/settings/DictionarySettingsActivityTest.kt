/*
 * Runs the personal dictionary screen end to end. Three words are seeded into the process-wide
 * database, and the activity is built. Tapping the English row opens a dialog that lists the
 * words; typing a filter narrows the list, and ticking and confirming deletes the filtered words.
 * Database calls go through offMain, which blocks until they finish. waitFor idles the main looper
 * repeatedly so results posted back from the activity's worker thread can arrive.
 */
package com.talrotix.keyboard.settings

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.talrotix.keyboard.data.TalrotixDb
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class DictionarySettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun words() = TalrotixDb.get(app).userWords()
    /**
     * Runs block on a new thread and joins it, so the caller gets the result synchronously. The
     * cast is unchecked because r starts as null even when T is non-null.
     */
    private fun <T> offMain(block: () -> T): T { var r: T? = null; thread { r = block() }.join(); @Suppress("UNCHECKED_CAST") return r as T }

    /**
     * Flattens a view tree depth-first with the root first, so widgets can be found by type
     * without ids.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Runs the main looper until [done] holds, while the activity's worker thread does its part. */
    private fun waitFor(done: () -> Boolean) {
        // Gives up quietly after 200 rounds of about 10 ms each, roughly two seconds. The
        // assertions that follow then fail instead of hanging.
        repeat(200) { shadowOf(Looper.getMainLooper()).idle(); if (done()) return; Thread.sleep(10) }
    }

    @Test
    fun listsSearchesAndForgetsPersonalWords() {
        // The database is process-wide: words other tests learned are forgotten first.
        offMain { words().topN("en", 1000).forEach { words().delete(it.word, "en") } }
        // Two of the three words start with "ze", so the filter below should hide exactly one of
        // them.
        offMain { for (w in listOf("zebra", "zest", "apple")) words().upsertAdd(w, "en", 3, 1L) }
        val a = Robolectric.buildActivity(DictionarySettingsActivity::class.java).setup().get()
        // The first ListView in the activity's window is taken to be the language list.
        val langs = a.window.decorView.let(::views).filterIsInstance<ListView>().first()
        val english = (0 until langs.adapter.count).first { langs.adapter.getItem(it) == "English" }
        langs.performItemClick(null, english, 0)
        waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
        val d = ShadowDialog.getLatestDialog() as AlertDialog
        val inside = views(d.window!!.decorView)
        val list = inside.filterIsInstance<ListView>().first()
        // All three seeded words are listed before filtering. Typing "ze" then leaves zebra and
        // zest.
        assertEquals(3, list.adapter.count)
        inside.filterIsInstance<EditText>().first().setText("ze")
        assertEquals(2, list.adapter.count)
        // Only apple remains after one tick and confirm, so this first checkbox covers both
        // filtered words.
        inside.filterIsInstance<CheckBox>().first().performClick()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete completes through the activity's worker, so the database is read only after
        // the dialog has closed.
        waitFor { !d.isShowing }
        assertEquals(listOf("apple"), offMain { words().topN("en", 10).map { it.word } })
    }
}
