/*
 * Checks that KeyboardConfig.from picks the landscape and night twins of a preference key, and
 * that migrate rewrites legacy language-mode keys once while keeping theme settings. Values are
 * written straight into the default SharedPreferences with put. They are then read back through
 * from, using the landscape flag and an optional systemNight flag.
 */
package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * Writes each pair with the typed setter that matches its value; anything that is not a
     * Boolean or Int is stored as its string form. commit writes synchronously, so the next read
     * already sees the values.
     */
    private fun put(vararg pairs: Pair<String, Any>) = prefs.edit().apply {
        for ((k, v) in pairs) when (v) {
            is Boolean -> putBoolean(k, v)
            is Int -> putInt(k, v)
            else -> putString(k, v.toString())
        }
    }.commit()

    @Test
    fun landscapeReadsTheLandscapeTwinsAndNightTheNightTwins() {
        put("pref_suggestion_bar" to 40, "pref_suggestion_bar_landscape" to 30,
            "pref_backdrop_crop" to "p", "pref_backdrop_crop_landscape" to "l",
            "pref_backdrop_crop_landscape_night" to "ln", "pref_theme_mode" to "light",
            "pref_theme_mode_night" to "dark")
        // Portrait reads pref_suggestion_bar (40), while landscape reads its _landscape twin (30).
        // While pref_look_sets is off, a night system still gets the plain crop "p".
        assertEquals(40f, KeyboardConfig.from(prefs, false).suggestionBarDp)
        assertEquals(30f, KeyboardConfig.from(prefs, true).suggestionBarDp)
        assertEquals("p", KeyboardConfig.from(prefs, false, systemNight = true).backdropCrop)
        put("pref_look_sets" to true)
        // With pref_look_sets on and both landscape and night, the crop comes from the
        // _landscape_night key and the theme mode from pref_theme_mode_night.
        val night = KeyboardConfig.from(prefs, true, systemNight = true)
        assertTrue(night.nightLook)
        assertEquals("dark", night.themeMode)
        assertEquals("ln", night.backdropCrop)
        // A day screen in landscape reads the day theme mode, "light".
        assertEquals("light", KeyboardConfig.from(prefs, true, systemNight = false).themeMode)
    }

    @Test
    fun migrationMovesTheLegacyLanguageModeOnceAndKeepsTheTheme() {
        // pref_no_primary false together with pref_auto_detect_language true is the legacy pair
        // that migrate turns into MIX.
        put("pref_no_primary" to false, "pref_auto_detect_language" to true,
            "pref_theme_mode" to "custom", "pref_theme_color" to "#112233", "pref_bottom_pad" to 8)
        KeyboardConfig.migrate(context)
        assertEquals(LanguageMode.MIX, KeyboardConfig.from(prefs, false).languageMode)
        // Both legacy keys are removed once they have been migrated.
        assertFalse(prefs.contains("pref_no_primary") || prefs.contains("pref_auto_detect_language"))
        put("pref_language_mode" to "one")
        // An explicitly set pref_language_mode survives a second migrate, which keeps ONE rather
        // than recomputing the mode.
        KeyboardConfig.migrate(context)
        val c = KeyboardConfig.from(prefs, true)
        assertEquals(LanguageMode.ONE, c.languageMode)
        assertEquals("custom", c.themeMode)
        // pref_theme_color_hex exists after migrating, although only pref_theme_color was written.
        assertTrue(prefs.contains("pref_theme_color_hex"))
        // The integer pref_bottom_pad of 8 is read back as 8f dp.
        assertEquals(8f, c.bottomPadDp)
    }
}
