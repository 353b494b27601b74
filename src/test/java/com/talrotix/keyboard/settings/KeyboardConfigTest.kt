package com.talrotix.keyboard.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import org.robolectric.RuntimeEnvironment
import com.talrotix.keyboard.keys.EdgeSwipeBindings
import com.talrotix.keyboard.ui.SwipeLook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardConfigTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun put(vararg pairs: Pair<String, Any>) = prefs.edit().apply {
        for ((k, v) in pairs) when (v) {
            is Boolean -> putBoolean(k, v)
            is Int -> putInt(k, v)
            is Set<*> -> putStringSet(k, v.map { it.toString() }.toSet())
            else -> putString(k, v.toString())
        }
    }.commit()

    @Test
    fun emptyPreferencesGiveTheDefaults() {
        val c = KeyboardConfig.from(prefs, false)
        assertEquals("en", c.language)
        assertEquals("full", c.layoutMode)
        assertEquals(LanguageMode.ONE, c.languageMode)
        assertEquals(SwipeLook.TRAIL, c.swipeLook)
        assertEquals(NowFormat.Phone, c.dateFormat)
        assertEquals(NowFormat.Pattern("YYYY-MM-DD HH:mm:ss"), c.stampFormat)
        assertEquals(listOf("en"), c.enabledLanguages)
        assertEquals(EdgeSwipeBindings.DEFAULT.serialize(), c.edgeSwipes.serialize())
        assertEquals(emptyList<String>(), c.symbolRows(2))
        assertFalse(c.nightLook)
    }

    @Test
    fun storedValuesReachTheirProperties() {
        put("pref_autospace" to false, "pref_autospace_delay" to 700, "pref_long_press" to "250",
            "pref_enabled_languages" to setOf("uk", "de", "en"), "pref_autocorrect" to "off",
            "pref_symbol_rows_1" to "1 2 3\n\n; :", "pref_language_mode" to "follow")
        val c = KeyboardConfig.from(prefs, false)
        assertFalse(c.autospace)
        assertEquals(700L, c.autospaceDelayMs)
        assertEquals(250L, c.longPressMs)
        assertEquals(listOf("en", "de", "uk"), c.enabledLanguages)
        assertNull(c.autocorrectConfidence)
        assertEquals(listOf("1 2 3", "", "; :"), c.symbolRows(1))
        assertEquals(LanguageMode.FOLLOW, c.languageMode)
    }

    @Test
    fun landscapeReadsTheLandscapeTwinsAndNightTheNightTwins() {
        put("pref_suggestion_bar" to 40, "pref_suggestion_bar_landscape" to 30,
            "pref_backdrop_crop" to "p", "pref_backdrop_crop_landscape" to "l",
            "pref_backdrop_crop_landscape_night" to "ln", "pref_theme_mode" to "light",
            "pref_theme_mode_night" to "dark")
        assertEquals(40f, KeyboardConfig.from(prefs, false).suggestionBarDp)
        assertEquals(30f, KeyboardConfig.from(prefs, true).suggestionBarDp)
        assertEquals("p", KeyboardConfig.from(prefs, false, systemNight = true).backdropCrop)
        put("pref_look_sets" to true)
        val night = KeyboardConfig.from(prefs, true, systemNight = true)
        assertTrue(night.nightLook)
        assertEquals("dark", night.themeMode)
        assertEquals("ln", night.backdropCrop)
        assertEquals("light", KeyboardConfig.from(prefs, true, systemNight = false).themeMode)
    }

    @Test
    fun migrationMovesTheLegacyLanguageModeOnceAndKeepsTheTheme() {
        put("pref_no_primary" to false, "pref_auto_detect_language" to true,
            "pref_theme_mode" to "custom", "pref_theme_color" to "#112233", "pref_bottom_pad" to 8)
        KeyboardConfig.migrate(context)
        assertEquals(LanguageMode.MIX, KeyboardConfig.from(prefs, false).languageMode)
        assertFalse(prefs.contains("pref_no_primary") || prefs.contains("pref_auto_detect_language"))
        put("pref_language_mode" to "one")
        KeyboardConfig.migrate(context)
        val c = KeyboardConfig.from(prefs, true)
        assertEquals(LanguageMode.ONE, c.languageMode)
        assertEquals("custom", c.themeMode)
        assertTrue(prefs.contains("pref_theme_color_hex"))
        assertEquals(8f, c.bottomPadDp)
    }
}
