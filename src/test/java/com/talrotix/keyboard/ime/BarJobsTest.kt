/*
 * Drives a real ImeHost with synthetic MotionEvents on the main looper. It reads the suggestion
 * bar's cells by reflection and queries the database through the service's executor. Preferences
 * are committed before each host is built, and the helpers advance the looper's clock so timers
 * such as the long press fire.
 */
package com.talrotix.keyboard.ime

import android.os.Looper
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.keys.ActionRow
import com.talrotix.keyboard.keys.EditorAction
import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import com.talrotix.keyboard.ui.SuggestionBarView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Swipes, the suggestion bar, reopening and learning, driven through the service with touches. */
@RunWith(RobolectricTestRunner::class)
class BarJobsTest {
    /**
     * This runs once per test rather than in start, so a second start within one test keeps what
     * the first host learned.
     */
    @Before fun forget() = ImeHost.forgetLearning()

    private lateinit var host: ImeHost
    private val ime get() = host.ime
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Booleans are stored as booleans and every other value as a string, and commit finishes
     * before the host is built.
     */
    private fun start(vararg prefs: Pair<String, Any>) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().apply {
            for ((k, v) in prefs) if (v is Boolean) putBoolean(k, v) else putString(k, v.toString())
        }.commit()
        host = ImeHost()
    }

    /**
     * Each round idles the looper, then sleeps 20 ms of real time for worker threads and moves the
     * looper clock 20 ms; after 300 rounds it fails.
     */
    private fun settle(done: () -> Boolean) {
        repeat(300) {
            looper.idle()
            if (done()) return
            Thread.sleep(20)
            looper.idleFor(Duration.ofMillis(20))
        }
        error("never settled")
    }

    private fun send(v: View, action: Int, x: Float, y: Float) {
        val now = SystemClock.uptimeMillis()
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
        // Advancing 30 ms after each event lets the timers due in that span run.
        looper.idleFor(Duration.ofMillis(30))
    }

    /**
     * Key bounds are fractions of the board, so scaling by its width and height gives the pixel
     * centre.
     */
    private fun at(k: Key) = ime.keyboardView!!.let { (k.x + k.w / 2) * it.width to (k.y + k.h / 2) * it.height }

    private fun type(text: String) = host.type(text)

    private fun backspace() = host.tap(KeyType.BACKSPACE)

    private fun swipe(word: String) {
        val board = ime.keyboardView!!
        val points = word.map { c -> at(host.key { it.output == c.toString() }) }
        send(board, MotionEvent.ACTION_DOWN, points[0].first, points[0].second)
        // Six moves per letter pair, so the gives a down, 12 moves and an up.
        for ((a, b) in points.zipWithNext()) for (s in 1..6) {
            send(board, MotionEvent.ACTION_MOVE, a.first + (b.first - a.first) * s / 6, a.second + (b.second - a.second) * s / 6)
        }
        send(board, MotionEvent.ACTION_UP, points.last().first, points.last().second)
        host.echo()
    }

    /** The bar's cells on show: their text and their centre. */
    private fun barCells(): List<Pair<String, Float>> {
        val bar = ime.suggestionBar!!
        // A cell's centre is the row's left offset plus that cell's entry in the layout's centers.
        val row = SuggestionBarView::class.java.getDeclaredMethod("row").apply { isAccessible = true }.invoke(bar)!!
        fun get(o: Any, name: String) = o.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(o)
        val left = get(row, "left") as Float
        val centers = get(get(row, "layout")!!, "centers") as FloatArray
        return (get(row, "cells") as List<*>).mapIndexed { i, c -> get(c!!, "text") as String to left + centers[i] }
    }

    private fun barWords() = barCells().map { it.first }

    private fun pressBar(word: String, holdMs: Long = 0) {
        val bar = ime.suggestionBar!!
        val x = barCells().first { it.first == word }.second
        // Presses land two pixels above the bar's bottom edge.
        val y = bar.height - 2f
        send(bar, MotionEvent.ACTION_DOWN, x, y)
        // A hold moves the clock forward between down and up, which at 600 ms is long enough for
        // the long-press cases below.
        if (holdMs > 0) looper.idleFor(Duration.ofMillis(holdMs))
        send(bar, MotionEvent.ACTION_UP, x, y)
        host.echo()
    }

    private val text get() = host.text

    /**
     * Blocks the test thread until the query has run on the service's database executor.
     */
    private fun <T> db(q: TalrotixDb.() -> T): T = ime.dbExecutor.submit<T> { TalrotixDb.get(ime).q() }.get()

    @Test fun swipeWritesTheWordAndBackspaceTakesItBack() {
        start()
        swipe("the")
        assertEquals("the", text.trim())
        // Backspace right after the swipe removes the whole word together with its space.
        backspace()
        assertEquals("", text)
    }

    @Test fun typedLettersShowCandidatesAndTheSecondIsWritten() {
        start()
        type("th")
        val words = barWords()
        assertTrue(words.toString(), words.size >= 2)
        pressBar(words[1])
        assertEquals(words[1], text.trim())
    }

    @Test fun correctionStripRewritesTheCommittedWord() {
        start("pref_autocorrect" to "off")
        // With autocorrect off the typo stays as typed, and the strip offers it beside the
        // correction.
        type("hte ")
        assertEquals("hte ", text)
        val strip = barWords()
        assertEquals(strip.toString(), listOf("hte", "the"), strip.take(2))
        pressBar("the")
        assertEquals("the ", text)
    }

    @Test fun learnedPairIsPredictedAndPicked() {
        start("pref_next_word_beside" to true)
        // Typing the pair once teaches good followed by morning, so the next good offers morning.
        type("good morning good ")
        assertTrue(barWords().toString(), "morning" in barWords())
        pressBar("morning")
        assertEquals("good morning good morning", text.trim())
    }

    @Test fun recentZoneRewritesAnEarlierWord() {
        start("pref_recent_words" to true, "pref_autocorrect" to "off")
        type("hte cat ")
        val bar = ime.suggestionBar!!
        // The older column, on the left of the zone above the row.
        send(bar, MotionEvent.ACTION_DOWN, 10f, 5f)
        send(bar, MotionEvent.ACTION_UP, 10f, 5f)
        host.echo()
        assertEquals("the cat ", text)
    }

    @Test fun longPressBlocksAWord() {
        start()
        type("th")
        val word = barWords().first { it != "th" }
        // The 600 ms hold blocks the word, and the check waits for its lowercase form to appear in
        // the table.
        pressBar(word, 600)
        settle { db { blockedWords().allWords() }.contains(word.lowercase()) }
        host.tap(KeyType.SPACE)
        backspace()
        type("th")
        assertFalse(barWords().toString(), word in barWords())
    }

    @Test fun cursorInsideAWordOffersItAgain() {
        start()
        type("hello ")
        // Moving the caret inside hello offers the word again.
        host.field.setSelection(2)
        host.echo()
        assertTrue(barWords().toString(), "hello" in barWords())
        // The offer is only shown: the field keeps its text.
        assertEquals("hello ", text)
    }

    @Test fun newWordCommittedTwiceIsLearnedAndKept() {
        start()
        type("zorbix zorbix ")
        // Two commits give a stored count of 2, and the clock then runs 3000 ms before the
        // predictor holds the word.
        settle { db { userWords().storedCount("zorbix", "en") } == 2 }
        looper.idleFor(Duration.ofMillis(3000))
        settle { ime.residents.predictor?.isWord("zorbix") == true }
        type("zor")
        assertTrue(barWords().toString(), "zorbix" in barWords())
        // A second host, built without forgetting, still offers the word.
        start()
        type("zor")
        assertTrue(barWords().toString(), "zorbix" in barWords())
    }

    @Test fun backspaceIntoACommittedWordReloadsIt() {
        start()
        type("hello ")
        backspace()
        assertEquals("hello", text)
        // The reopened word becomes the tentative word again.
        assertEquals("hello", ime.wordState.tentativeWord)
        assertTrue(barWords().toString(), "hello" in barWords())
    }

    @Test fun retypeTakesTheCommittedWordBack() {
        start("pref_retype_button" to true)
        type("hte ")
        // With autocorrect left on, hte was replaced by the.
        assertEquals("the ", text)
        val bar = ime.suggestionBar!!
        send(bar, MotionEvent.ACTION_DOWN, 4f, bar.height - 2f)
        send(bar, MotionEvent.ACTION_UP, 4f, bar.height - 2f)
        host.echo()
        // The autocorrected word goes, and the bar offers what was typed first.
        assertEquals("", text)
        assertEquals(barWords().toString(), "hte", barWords()[0])
    }

    @Test fun slidingAHeldWordReinforcesIt() {
        start()
        type("th")
        val word = barWords().first { it != "th" }
        val bar = ime.suggestionBar!!
        val x = barCells().first { it.first == word }.second
        // The step is converted from dp to pixels, and moving one step and then just past a second
        // counts two.
        val step = ime.config.reinforceStepDp * bar.resources.displayMetrics.density
        send(bar, MotionEvent.ACTION_DOWN, x, bar.height - 2f)
        looper.idleFor(Duration.ofMillis(600))
        send(bar, MotionEvent.ACTION_MOVE, x + step, bar.height - 2f)
        send(bar, MotionEvent.ACTION_UP, x + 2 * step + 1, bar.height - 2f)
        // Two steps of one increment each.
        assertEquals(2, ime.countsFor("en")[word])
    }

    @Test fun followModeMovesTheLanguageCue() {
        // German is enabled beside English before the host starts, and the check waits for the
        // second predictor.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putStringSet("pref_enabled_languages", setOf("en", "de")).commit()
        start("pref_language_mode" to "follow")
        settle { ime.residents.secondaryPredictor != null }
        type("ich habe nicht ")
        assertEquals("de", ime.followCue.shown)
    }

    @Test fun apostropheJoinsTheTappedWord() {
        start()
        type("it's ")
        // The apostrophe continued the word in hand: "it's" is learned whole, not "it" and "s".
        assertEquals("it's ", text)
        assertEquals(mapOf("it's" to 1), ime.countsFor("en").toMap())
    }

    @Test fun passwordFieldShowsNoWordsAndNoStrip() {
        // The host is built with a password input type, and neither the partial word nor the
        // committed one is offered.
        host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        type("hunte")
        assertTrue(barWords().toString(), barWords().none { it.startsWith("hun") })
        type(" ")
        assertTrue(barWords().toString(), barWords().none { it.startsWith("hun") })
    }

    @Test fun learnedCapitalIsOfferedAndWritten() {
        start("pref_autocorrect" to "off")
        type("a Quintrex Quintrex Quintrex ")
        // Waits until the learned entry for quintrex has at least two capital votes.
        settle { (ime.residents.predictor?.learned?.get("quintrex")?.votes ?: 0) >= 2 }
        type("quin")
        assertTrue(barWords().toString(), "Quintrex" in barWords())
        pressBar("Quintrex")
        assertEquals("a Quintrex Quintrex Quintrex Quintrex", text.trim())
    }

    @Test fun expansionOfferShowsOverTheForcedActionRow() {
        // The action row is limited to the expand action, and the omw expansions are stored before
        // the host starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putStringSet("pref_bar_actions", setOf(EditorAction.EXPANDIFY.name)).commit()
        ImeHost.stored { expansions().assign("omw", listOf("on my way", "on my way!")) }
        start()
        // An empty query blocks until the executor has run it, before any typing begins.
        db { }
        type("omw")
        val bar = ime.suggestionBar!!
        send(bar, MotionEvent.ACTION_DOWN, bar.width - 2f, bar.height - 2f)
        send(bar, MotionEvent.ACTION_UP, bar.width - 2f, bar.height - 2f)
        pressBar(ActionRow.glyph(EditorAction.EXPANDIFY))
        assertEquals(listOf("on my way", "on my way!"), barWords())
    }

    @Test fun periodAfterAPickedWordAndASwallowedSpaceTakesTheSpace() {
        start()
        type("coff")
        pressBar("coffee")
        // The space typed after the picked word is swallowed, so the period follows coffee
        // directly.
        type(" .")
        assertEquals("coffee.", text.trim())
    }

    @Test fun wordTappedAfterAReopenedOneGetsItsAutospace() {
        start("pref_autospace_tapped_words" to true)
        type("going ")
        // Backspace reopens going, the typed space closes it and house is tapped, and after 1000
        // ms the next letter gets its autospace first.
        backspace()
        type(" house")
        looper.idleFor(Duration.ofMillis(1000))
        type("s")
        assertEquals("going house s", text)
    }

    @Test fun swipeThatDecodesToNothingGetsNoSpace() {
        start()
        swipe("qpzmqpzm")
        // A second of looper time passes and the field stays empty.
        looper.idleFor(Duration.ofMillis(1000))
        assertEquals("", text)
    }
}
