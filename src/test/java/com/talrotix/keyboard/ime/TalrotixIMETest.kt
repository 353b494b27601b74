/*
 * Robolectric tests that drive the input method through ImeHost. ImeHost is built with an optional
 * input type and IME action, types strings or taps keys chosen by type or predicate, and exposes
 * the field's text, the field and the service. Settings are written to default shared preferences
 * before a host is built so the service reads them. Typing covers autocorrect, capitals, backspace
 * slides, enter actions, symbol pages, field kinds and start rules.
 */
package com.talrotix.keyboard.ime

import android.text.InputType
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.layout.KeyType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Drives the service as the system does: create, the input view, a field's start, touches. */
@RunWith(RobolectricTestRunner::class)
class TalrotixIMETest {
    /**
     * Runs before every test, ahead of any host, so the learned-word check in the password test
     * starts from ImeHost.forgetLearning's state.
     */
    @Before fun forget() = ImeHost.forgetLearning()

    @Test fun tappedWordsAndSpacesAreWritten() {
        val host = ImeHost()
        // "kettle" and "pm" are among the common words and stay as typed.
        host.type("hello kettle pm ")
        assertEquals("hello kettle pm ", host.text)
    }

    @Test fun autocorrectOnSpaceAndOneBackspaceTakesItBack() {
        val host = ImeHost()
        // Space autocorrects "teh". One backspace right after restores the typed word and also
        // drops the space.
        host.type("teh ")
        assertEquals("the ", host.text)
        host.tap(KeyType.BACKSPACE)
        assertEquals("teh", host.text)
    }

    @Test fun shiftCapitalsAndBackspaces() {
        // A manual shift capitalizes only the next letter: "in" becomes "In".
        var host = ImeHost()
        host.tap(KeyType.SHIFT)
        host.type("in")
        assertEquals("In", host.text)
        // With CAP_SENTENCES, shift comes on at the field's start and again after ". ".
        host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        host.type("ok. so")
        assertEquals("Ok. So", host.text)
        host.tap(KeyType.BACKSPACE)
        assertEquals("Ok. S", host.text)
        host.type("o it ")
        // A leftward slide on backspace: down, moves to dx -20 and -45, then up at -45. It removes
        // one word with its space, turning "Ok. So it " into "Ok. So ".
        val bs = host.key { it.type == KeyType.BACKSPACE }
        host.touch(MotionEvent.ACTION_DOWN, bs)
        for (dx in listOf(-20f, -45f)) host.touch(MotionEvent.ACTION_MOVE, bs, dx)
        host.touch(MotionEvent.ACTION_UP, bs, -45f)
        host.echo()
        assertEquals("Ok. So ", host.text)
    }

    @Test fun enterWritesNewlineOrPerformsSearch() {
        // In a multi-line field enter writes a newline. With IME_ACTION_SEARCH it fires the editor
        // action and writes nothing.
        var host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE)
        host.type("a")
        host.tap(KeyType.ENTER)
        assertEquals("a\n", host.text)
        host = ImeHost(InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_SEARCH)
        var action = -1
        host.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        host.type("a")
        host.tap(KeyType.ENTER)
        assertEquals(EditorInfo.IME_ACTION_SEARCH, action)
        assertEquals("a", host.text)
    }

    @Test fun symbolsPageWritesItsKeys() {
        val host = ImeHost()
        host.tap(KeyType.MODE_SYMBOLS)
        host.tap { it.output == "?" }
        assertEquals("?", host.text)
    }

    @Test fun passwordLearnsNothingAndEmailKeepsWords() {
        // A password field keeps the word as typed and leaves no count for it. An email field
        // shows an "@" key and does not correct "teh".
        var host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        host.type("zorb ")
        assertEquals("zorb ", host.text)
        assertNull(host.ime.countsFor("en")["zorb"])
        host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
        assertTrue(host.ime.keyboardView!!.layout!!.keys.any { it.output == "@" })
        host.type("teh ")
        assertEquals("teh ", host.text)
    }

    /**
     * commit writes synchronously, so the next ImeHost sees the values.
     */
    private fun store(vararg prefs: Pair<String, Boolean>) {
        val edit = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        for ((key, on) in prefs) edit.putBoolean(key, on)
        edit.commit()
    }

    @Test fun startRulesStoredOffKeepThePageShown() {
        // With all three rules off, a number field still opens on letters, and space on the
        // symbols page stays there. A new startInput also keeps symbols.
        store("pref_numpad_for_numbers" to false, "pref_letters_on_new_field" to false, "pref_letters_after_space" to false)
        var host = ImeHost(InputType.TYPE_CLASS_NUMBER)
        assertTrue(host.ime.keyboardView!!.layout!!.keys.any { it.output == "q" })
        host = ImeHost()
        host.tap(KeyType.MODE_SYMBOLS)
        host.tap(KeyType.SPACE)
        assertTrue(host.ime.keyboardView!!.layout!!.keys.none { it.output == "q" })
        host.startInput()
        assertTrue(host.ime.keyboardView!!.layout!!.keys.none { it.output == "q" })
    }

    @Test fun automaticCapitalsStoredOffLeaveShiftOff() {
        store("pref_auto_capitalize" to false)
        val host = ImeHost(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES)
        host.type("ok. so")
        assertEquals("ok. so", host.text)
    }

    @Test fun accentedWordOnTheBarIsWrittenBySpace() {
        // With German set, the bar offers "über" for "uber" and space writes it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString("pref_language", "de").commit()
        val host = ImeHost()
        host.type("uber ")
        assertEquals("über ", host.text)
    }
}
