/*
 * Robolectric test of ResidentDictionaries loading predictors for two enabled languages in mix
 * mode. A learn noted during the load holds back the install. Releasing the hold then installs
 * both predictors against whatever board the board lambda returns at that moment. The load call
 * takes lambdas for the config, the board, a pending check, a stale callback and a ready callback.
 * The constructor's trailing lambda runs each job inline on the calling thread.
 */
package com.talrotix.keyboard.ime

import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.engine.Alphabet
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.layout.LayoutLoader
import com.talrotix.keyboard.settings.KeyboardConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ResidentDictionariesTest {
    @Test fun heldLoadInstallsBothPredictorsOnTheBoardOfItsReleaseAndReplaysLearnsMadeMeanwhile() {
        val app = RuntimeEnvironment.getApplication()
        val prefs = PreferenceManager.getDefaultSharedPreferences(app)
        prefs.edit().putStringSet("pref_enabled_languages", setOf("en", "fr"))
            .putString("pref_language_mode", "mix").commit()
        val config = KeyboardConfig.from(prefs, false)
        val layout = LayoutLoader.load(app.assets, "layouts/qwerty.json")
        var board = KeyboardGeometry.of(layout.keys, Alphabet.LATIN)
        // Posts go to the main looper, which Robolectric advances only when the test idles it.
        val residents = ResidentDictionaries(app, Handler(Looper.getMainLooper())) { it.run() }
        var ready: WordPredictor? = null
        var stale = 0
        // A word is pending when the load is done, so its install is held.
        residents.load({ config }, { board }, { true }, { stale++ }, { ready = it })
        // Noted after load is called, with a count of 2; the last assertion shows this count is
        // kept through the held install.
        residents.noteLearn("en", "zorblax", 2)
        // Polls for up to 30 seconds, idling the main looper each time so posted work runs, until
        // the install is being held.
        val until = System.currentTimeMillis() + 30_000
        while (!residents.holdsInstall && System.currentTimeMillis() < until) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A new geometry built after loading; the assertSame checks below prove the predictors got
        // this board rather than the one present at load.
        board = KeyboardGeometry.of(layout.keys, Alphabet.LATIN)
        residents.releaseInstall(false)
        assertEquals("en", ready?.language)
        assertSame(board, residents.predictor?.geometry)
        assertSame(board, residents.secondaryPredictor?.geometry)
        // zorblax reached the merge count without being in the trie: a reload is asked for.
        assertEquals(1, stale)
        // The secondary predictor knows a French word, so "fr" from the enabled set is loaded
        // beside "en".
        assertTrue(residents.secondaryPredictor?.isWord("pourquoi") == true)
        assertEquals(listOf("en", "fr"), residents.languages("en"))
        assertEquals(2, residents.countsFor("en", "en")["zorblax"])
    }
}
