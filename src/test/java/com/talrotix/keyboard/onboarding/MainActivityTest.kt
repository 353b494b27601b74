/*
 * Robolectric tests of the setup flow in MainActivity and its hand-off to TutorActivity. They
 * check which step opens on a fresh install and when the keyboard is enabled and selected. They
 * also check that a restart clears the stored done flag and five clicks reach the end again, and
 * that the finish screen starts the tutor at its first step. Helpers fake the enabled and default
 * input method and find visible views by walking the window's tree.
 */
package com.talrotix.keyboard.onboarding

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.settings.KeyboardPrefsFragment
import com.talrotix.keyboard.ui.GhostPath
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    private fun imeReady() {
        // Lists the service as enabled in the shadow InputMethodManager and writes it as the
        // default method in Settings.Secure, so the activity sees it both enabled and selected.
        shadowOf(app.getSystemService(InputMethodManager::class.java)).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, "com.talrotix.keyboard.ime.TalrotixIME", "T", null)))
        Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD, app.packageName + "/.ime.TalrotixIME")
    }

    private fun start(intent: Intent = Intent(app, MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    private fun <T : View> MainActivity.views(type: Class<T>): List<T> {
        // Collects the view and every descendant depth-first; only shown views of the requested
        // type are kept.
        fun walk(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { walk(g.getChildAt(it)) } } ?: emptyList())
        return walk(window.decorView).filter { type.isInstance(it) && it.isShown }.map(type::cast)
    }

    /**
     * Returns the first shown button whose text matches any given string, so one lookup finds Next
     * or Finish.
     */
    private fun MainActivity.button(vararg texts: Int) = views(Button::class.java).first { b -> texts.any { b.text == getString(it) } }

    @Test
    fun freshInstallOpensAtEnableWithNextOff() {
        val a = start()
        assertEquals(a.getString(R.string.setup_enable_title), a.title)
        // With no enabled input method the flow opens on the enable step, and Next stays disabled.
        assertFalse(a.button(R.string.setup_next).isEnabled)
    }

    @Test
    fun enabledAndSelectedOpensTheLanguagesScreen() {
        imeReady()
        val a = start()
        val f = a.supportFragmentManager.findFragmentById(R.id.setup_body) as KeyboardPrefsFragment
        assertEquals("setup_languages", f.tag)
        assertEquals("setup_languages", f.preferenceScreen.key)
        assertTrue(f.findPreference<androidx.preference.Preference>("pref_enabled_languages") != null)
        // Idling lets layout run, so the language mode row has a real height.
        shadowOf(a.mainLooper).idle()
        val row = a.views(TextView::class.java).first { it.text == a.getString(R.string.pref_language_mode_title) }
        assertTrue(row.height > 0)
    }

    @Test
    fun restartStartsOverAndTheEndStoresDone() {
        imeReady()
        prefs.edit().putBoolean("pref_setup_done", true).putString("pref_setup_step", "DONE").commit()
        // EXTRA_RESTART clears the stored done flag and starts at the languages step even though
        // the stored step is DONE.
        val a = start(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_RESTART, true))
        assertEquals(a.getString(R.string.setup_languages_title), a.title)
        assertFalse(prefs.getBoolean("pref_setup_done", true))
        // Five clicks on Next or Finish lead to the done screen, which stores the flag as true.
        repeat(5) { a.button(R.string.setup_next, R.string.setup_finish).performClick(); shadowOf(a.mainLooper).idle() }
        assertEquals(a.getString(R.string.setup_done_title), a.title)
        assertTrue(prefs.getBoolean("pref_setup_done", false))
    }

    @Test
    fun finishScreenOpensTheTutorAtItsFirstStep() {
        imeReady()
        prefs.edit().putBoolean("pref_setup_done", true).commit()
        val a = start()
        a.button(R.string.tutor_title).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(TutorActivity::class.java.name, started.component!!.className)
        val tutor = Robolectric.buildActivity(TutorActivity::class.java, started).setup().get()
        // The first step's text is formatted with 1 of 5 and the word "hello". GhostPath splits
        // that word into "h", "e" and "llo", with only "e" marked left.
        val first = tutor.getString(R.string.tutor_step, 1, 5, "hello")
        assertTrue(tutor.window.decorView.findViewsWithText(first))
        assertEquals(listOf("h" to false, "e" to true, "llo" to false), GhostPath.strokes.map { it.letters to it.left })
    }

    /**
     * Android's text search matches by containment ignoring case, so an exact comparison on each
     * found TextView follows.
     */
    private fun View.findViewsWithText(text: String) = ArrayList<View>().also { findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }
        .any { (it as TextView).text == text }
}
