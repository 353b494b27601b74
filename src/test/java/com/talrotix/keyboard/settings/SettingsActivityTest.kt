/*
 * Drives SettingsActivity under Robolectric. open builds the activity with optional screen and
 * reveal extras, fragment fetches the KeyboardPrefsFragment shown in settings_body, and click
 * opens a row's dialog. Each test then types into or ticks widgets found by walking the dialog's
 * view tree and presses OK. It checks the default SharedPreferences or the result of
 * KeyboardConfig.from. The main looper is idled after clicks so that posted work, such as showing
 * a dialog or running a listener, has happened before the assertions. A few tests reach further,
 * into the keyboard through ImeHost or into the backdrop crop activity.
 */
package com.talrotix.keyboard.settings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceManager
import com.talrotix.keyboard.R
import com.talrotix.keyboard.ime.ImeHost
import com.talrotix.keyboard.keys.EditorAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * screen chooses which preference group is shown first. reveal names a row to scroll to, and
     * it also selects the group that holds that row.
     */
    private fun open(screen: String?, reveal: String? = null): SettingsActivity {
        val intent = Intent(app, SettingsActivity::class.java)
        screen?.let { intent.putExtra(SettingsActivity.EXTRA_SCREEN, it) }
        reveal?.let { intent.putExtra(SettingsActivity.EXTRA_REVEAL, it) }
        return Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
    }

    private fun SettingsActivity.fragment() = supportFragmentManager.findFragmentById(R.id.settings_body) as KeyboardPrefsFragment

    /**
     * Idles the main looper after the click so the dialog is shown, then takes the latest dialog,
     * which must be an AlertDialog.
     */
    private fun click(f: KeyboardPrefsFragment, key: String): AlertDialog {
        f.findPreference<Preference>(key)!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * edit takes the first EditText in the dialog. texts reads every TextView as a string, buttons
     * included, since Button is a TextView.
     */
    private fun AlertDialog.edit() = views(window!!.decorView).filterIsInstance<EditText>().first()
    private fun AlertDialog.texts() = views(window!!.decorView).filterIsInstance<TextView>().map { it.text.toString() }
    /**
     * Idles after pressing OK so that whatever the button's listener posts has run before anything
     * is checked.
     */
    private fun AlertDialog.ok() { getButton(AlertDialog.BUTTON_POSITIVE).performClick(); shadowOf(Looper.getMainLooper()).idle() }
    /**
     * Lists titles of the group's direct children only; rows inside nested screens are not
     * included.
     */
    private fun titles(g: PreferenceGroup) = (0 until g.preferenceCount).map { g.getPreference(it).title.toString() }

    @Test
    fun screenExtraOpensItAndRevealScrollsToTheRow() {
        // With a screen extra, that group becomes the fragment's root screen.
        assertEquals("pref_group_dictation", open("pref_group_dictation").fragment().preferenceScreen.key)
        val f = open(null, "pref_alternate_swipes").fragment()
        // Scrolling to the revealed row does not happen at once, so 500 ms of posted main-looper
        // work runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertEquals("pref_group_gestures", f.preferenceScreen.key)
        val row = f.findPreference<Preference>("pref_alternate_swipes")!!
        val at = (f.listView.adapter as PreferenceGroup.PreferencePositionCallback).getPreferenceAdapterPosition(row)
        // RecyclerView returns a holder only for positions currently laid out, so a non-null
        // holder means the row was scrolled into view.
        assertNotNull(f.listView.findViewHolderForAdapterPosition(at))
    }

    @Test
    fun changedRulesAndARevealInANestedScreen() {
        // differs ignores the case of hex letters and the order of a set, and it treats an empty
        // string like a missing value.
        assertFalse(ChangedSettings.differs("#00aaff", "#00AAFF"))
        assertFalse(ChangedSettings.differs(setOf("a", "b"), setOf("b", "a")))
        assertFalse(ChangedSettings.differs("", null))
        // A row inside a nested screen still leads reveal to open that nested screen.
        assertEquals("pref_group_symbol_pages", open(null, "pref_symbol_rows_2").fragment().preferenceScreen.key)
    }

    @Test
    fun switchAndListWriteWhatTheConfigReads() {
        val f = open("pref_group_datetime").fragment()
        val list = f.findPreference<ListPreference>("pref_date_style")!!
        list.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, list.findIndexOfValue("iso"), 0)
        shadowOf(Looper.getMainLooper()).idle()
        val g = open("pref_group_spacing").fragment()
        // After one click, config.autospace reads false, so this toggle starts in the on position.
        g.findPreference<Preference>("pref_autospace")!!.performClick()
        val config = KeyboardConfig.from(prefs, false)
        // The iso style is read by KeyboardConfig as the YYYY-MM-DD pattern.
        assertEquals(NowFormat.Pattern("YYYY-MM-DD"), config.dateFormat)
        assertFalse(config.autospace)
    }

    @Test
    fun customDatePatternPreviewsTodayOrTheProblem() {
        val d = click(open("pref_group_datetime").fragment(), "pref_date_pattern")
        d.edit().setText("YYYY-MM-DD")
        // LocalDate.toString gives the ISO year-month-day form, which matches the typed pattern,
        // so the preview shows today's date.
        assertTrue(app.getString(R.string.pref_now_pattern_preview, LocalDate.now().toString()) in d.texts())
        d.edit().setText("MMM")
        // MMM contains no field, so the no-field problem text replaces the preview, and OK
        // afterwards stores nothing.
        assertTrue(app.getString(R.string.pref_now_problem_no_field) in d.texts())
        d.ok()
        assertNull(prefs.getString("pref_date_pattern", null))
    }

    @Test
    fun changedScreenListsChangedRowsAndResets() {
        // tidy_spaces is written as true but does not appear among the changed rows, so true
        // counts as unchanged for it, while autospace false and language de do count.
        prefs.edit().putBoolean("pref_autospace", false).putBoolean("pref_tidy_spaces", true).putString("pref_language", "de").commit()
        val f = open("pref_group_changed").fragment()
        val autospace = app.getString(R.string.pref_autospace_title)
        assertTrue(autospace in titles(f.preferenceScreen))
        assertTrue(app.getString(R.string.pref_language_title) in titles(f.preferenceScreen))
        assertFalse(app.getString(R.string.pref_tidy_spaces_title) in titles(f.preferenceScreen))
        val row = (0 until f.preferenceScreen.preferenceCount).map(f.preferenceScreen::getPreference).first { it.title == autospace }
        // Clicking a changed row asks for a reset. OK removes the key, and the row leaves the list
        // at once without reopening the screen.
        row.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).ok()
        assertFalse(prefs.contains("pref_autospace"))
        assertFalse(autospace in titles(f.preferenceScreen))
    }

    @Test
    fun colourDialogStoresHexOrShowsTheError() {
        val d = click(open("pref_group_look").fragment(), "pref_theme_color_hex")
        d.edit().setText("12345")
        // Five digits are refused, and the error repeats the text as typed.
        d.ok()
        assertEquals(app.getString(R.string.color_hex_error_bad, "12345"), d.edit().error.toString())
        d.edit().setText(" 00 aa ff ")
        // Spaces are stripped and letters are upper-cased, and the value is stored with a leading
        // #.
        d.ok()
        assertEquals("#00AAFF", prefs.getString("pref_theme_color_hex", null))
    }

    @Test
    fun symbolRowsRejectALetterAndStoreAValidRow() {
        val f = open("pref_group_symbol_pages").fragment()
        val d = click(f, "pref_symbol_rows_1")
        d.edit().setText("1 2 a")
        d.ok()
        // The error names row 1 and the offending letter, and nothing is stored for that row.
        assertEquals(app.getString(R.string.symbol_rows_letter, 1, "a"), d.edit().error.toString())
        assertFalse(prefs.contains("pref_symbol_rows_1"))
        // The trailing newline does not produce an empty second row, so exactly one row is stored
        // and shown in the summary.
        d.edit().setText("! @ #\n")
        d.ok()
        assertEquals(listOf("! @ #"), KeyboardConfig.from(prefs, false).symbolRows(1))
        assertTrue(f.findPreference<Preference>("pref_symbol_rows_1")!!.summary.toString().contains("! @ #"))
    }

    @Test
    fun editPageRowOpensTheEditor() {
        val a = open("pref_group_keys")
        a.fragment().findPreference<Preference>("pref_edit_page")!!.performClick()
        // Robolectric records the started intent without launching it, so only the target class
        // name is checked.
        assertEquals("com.talrotix.keyboard.settings.EditPageActivity", shadowOf(a).nextStartedActivity.component!!.className)
    }

    /**
     * The 400 by 400 dp qualifier gives a square screen, which uses the portrait height until the
     * row below is switched on.
     */
    @Test
    @Config(qualifiers = "w400dp-h400dp")
    fun squareAsLandscapeRowGivesASquareScreenTheLandscapeHeight() {
        val host = ImeHost()
        val portrait = host.ime.views.keyboardHeightPx()
        open("pref_group_size").fragment().findPreference<Preference>("pref_square_as_landscape")!!.performClick()
        // The same host reports a taller keyboard after the click without being rebuilt.
        assertTrue(host.ime.views.keyboardHeightPx() > portrait)
    }

    @Test
    fun barShortcutsListTheActionsByNameAndStoreTheTickedOne() {
        val d = click(open("pref_group_bar").fragment(), "pref_bar_actions")
        // The checkbox is found by the action's display name, Copy, while the stored set holds the
        // enum-style name COPY.
        views(d.window!!.decorView).filterIsInstance<CheckBox>().first { it.text == "Copy" }.performClick()
        d.ok()
        assertTrue(prefs.getStringSet("pref_bar_actions", null)!!.contains("COPY"))
    }

    @Test
    fun changedSettingsRowOpensItsScreen() {
        prefs.edit().putBoolean("pref_autospace", false).commit()
        val a = open(null)
        // One changed value is enough for the changed group row to exist. Clicking it replaces the
        // fragment's screen, so fragment() is looked up again afterwards.
        a.fragment().findPreference<Preference>("pref_group_changed")!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(app.getString(R.string.pref_autospace_title) in titles(a.fragment().preferenceScreen))
    }

    @Test
    fun tryFieldIsTheKeyboardsOwnAndItsSettingsActionOpensNothing() {
        // The host is given the activity's try field as its editor. The keyboard marks that field
        // as its own, and the settings bar action then starts no activity, which is checked on the
        // application's shadow.
        val host = ImeHost(given = open(null).findViewById(R.id.settings_try_field))
        assertTrue(host.ime.editorState.ownTryField)
        host.barAction(EditorAction.SETTINGS)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun pickedImageIsCroppedAndSaved() {
        val png = File(app.cacheDir, "small.png")
        // A 40 by 20 PNG is written to the cache dir and returned as the picked image.
        png.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val a = open("pref_group_look")
        // The first item of the backdrop dialog starts a picker. The test answers it with
        // RESULT_OK and the file's URI.
        click(a.fragment(), "pref_backdrop_image").listView.performItemClick(null, 0, 0)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        var cropIntent: Intent? = null
        // The image is imported on a thread, then the crop screen is started.
        repeat(200) { if (cropIntent == null) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); cropIntent = shadowOf(a).nextStartedActivity } }
        val crop = Robolectric.buildActivity(BackdropCropActivity::class.java, cropIntent).setup().get()
        // Pressing Save in the crop activity built from that intent stores the image and writes a
        // crop value.
        views(crop.window.decorView).filterIsInstance<Button>().first { it.text == app.getString(R.string.backdrop_crop_save) }.performClick()
        assertTrue(BackdropStore.isSet(app, prefs))
        assertNotNull(prefs.getString("pref_backdrop_crop", null))
    }
}
