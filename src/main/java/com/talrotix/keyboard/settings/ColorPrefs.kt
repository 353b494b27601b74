package com.talrotix.keyboard.settings

import android.content.SharedPreferences
import com.talrotix.keyboard.ui.Hsv
import com.talrotix.keyboard.ui.KeyboardTheme

/**
 * Migration of the colour slots from the old representations to the single
 * uniform one: one hex string per colour key.
 *  - The theme was stored as a hue ([KeyboardTheme.primaryForHue] rebuilds
 *    every derivative from it) or as a raw primary hex; both collapse to the
 *    primary for that hue, stored as hex.
 *  - The trail's custom mode was a hue at fixed 85%/100% saturation/brightness.
 *
 * The old keys are removed once converted. Commits synchronously, and only
 * when something was migrated.
 */
object ColorPrefs {

    // Old defaults, kept here only for the migration.
    private const val OLD_TRAIL_DEFAULT_HUE = 200
    private const val OLD_TRAIL_SAT = 0.85f
    private const val OLD_TRAIL_VAL = 1.00f

    fun migrate(prefs: SharedPreferences) {
        val stored = prefs.all
        var changed = false
        val editor = prefs.edit()
        // Theme: hue or old primary hex → primary → hex.
        if ("pref_theme_hue" in stored || "pref_theme_color" in stored) {
            // Both old theme keys are removed, even when only one existed.
            editor.putString("pref_theme_color_hex", HexColor.format(oldThemeColor(stored)))
                .remove("pref_theme_hue")
                .remove("pref_theme_color")
            changed = true
        }
        // Trail: hue at 85/100 → hex.
        if ("pref_trail_color_custom_hue" in stored) {
            // A non-Int value takes the old default hue; out-of-range hues are clamped.
            val hue = (stored["pref_trail_color_custom_hue"] as? Int ?: OLD_TRAIL_DEFAULT_HUE)
                .coerceIn(0, 360)
            editor.putString("pref_trail_color_hex", HexColor.format(oldTrailColor(hue)))
                .remove("pref_trail_color_custom_hue")
            changed = true
        }
        // Nothing is written when no old key was present, so later runs are no-ops.
        if (changed) editor.commit()
    }

    private fun oldThemeColor(stored: Map<String, *>): Int {
        // A hue outside 0..360, or not an Int, is ignored, so the old primary hex decides instead.
        val hue = (stored["pref_theme_hue"] as? Int)?.takeIf { it in 0..360 }
        if (hue != null) return KeyboardTheme.primaryForHue(hue.toFloat())
        val old = stored["pref_theme_color"] as? String
        // A missing or unparsable old hex falls back to #5468FF before its hue is taken.
        val color = HexColor.colorOr(old, HexColor.colorOr("#5468FF", 0))
        return KeyboardTheme.primaryForHue(Hsv.hueOf(color))
    }

    fun oldTrailColor(hue: Int): Int =
        Hsv.toColor(hue, OLD_TRAIL_SAT, OLD_TRAIL_VAL)
}
