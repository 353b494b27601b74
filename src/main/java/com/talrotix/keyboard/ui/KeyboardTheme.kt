package com.talrotix.keyboard.ui

import android.content.Context
import android.content.res.Configuration
import androidx.core.content.ContextCompat
import com.talrotix.keyboard.R

/** The colours the keyboard's views paint with. */
data class KeyboardTheme(
    val background: Int,
    val key: Int,
    val keySpecial: Int,
    val keyPressed: Int,
    val keyText: Int,
    val keyHint: Int,
    val popupBg: Int,
    val popupSelected: Int,
    val suggestionBg: Int,
    val suggestionText: Int,
    val suggestionTextPrimary: Int,
    val chip: Int,
    /** Hue (degrees) of the accent, for the swipe trail. */
    val accentHue: Float,
) {
    companion object {
        /** The fixed palette that suits the system's day/night setting. */
        fun fromResources(context: Context): KeyboardTheme = fixed(context, !night(context))

        /**
         * The theme for the settings: mode "light" or "dark" is the fixed palette, "custom" builds one
         * from [color] (its brightness "light" or dark), anything else follows the system.
         */
        fun resolve(context: Context, mode: String?, color: Int, brightness: String?): KeyboardTheme = when (mode) {
            "light" -> fixed(context, true)
            "dark" -> fixed(context, false)
            "custom" -> custom(Hsv.hueOf(color), brightness == "light")
            else -> fromResources(context)
        }

        /** The primary colour of a custom theme of [hue]. */
        fun primaryForHue(hue: Float): Int = Hsv.toColor(hue, 0.67f, 1f)

        private fun night(context: Context) =
            context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

        private fun fixed(context: Context, light: Boolean): KeyboardTheme {
            fun c(dark: Int, day: Int) = ContextCompat.getColor(context, if (light) day else dark)
            val primary = c(R.color.suggestion_text_primary, R.color.suggestion_text_primary_light)
            return KeyboardTheme(
                background = c(R.color.kbd_background, R.color.kbd_background_light),
                key = c(R.color.kbd_key, R.color.kbd_key_light),
                keySpecial = c(R.color.kbd_key_special, R.color.kbd_key_special_light),
                keyPressed = c(R.color.kbd_key_pressed, R.color.kbd_key_pressed_light),
                keyText = c(R.color.kbd_key_text, R.color.kbd_key_text_light),
                keyHint = c(R.color.kbd_key_hint, R.color.kbd_key_hint_light),
                popupBg = c(R.color.popup_bg, R.color.popup_bg_light),
                popupSelected = ContextCompat.getColor(context, R.color.popup_selected),
                suggestionBg = c(R.color.suggestion_bar_bg, R.color.suggestion_bar_bg_light),
                suggestionText = c(R.color.suggestion_text, R.color.suggestion_text_light),
                suggestionTextPrimary = primary,
                chip = c(R.color.correction_chip, R.color.correction_chip_light),
                accentHue = Hsv.hueOf(primary),
            )
        }

        private fun custom(hue: Float, light: Boolean): KeyboardTheme {
            fun c(s: Float, v: Float) = Hsv.toColor(hue, s, v)
            val primary = primaryForHue(hue)
            return if (light) KeyboardTheme(
                c(0.10f, 0.90f), c(0.03f, 1f), c(0.14f, 0.82f), c(0.25f, 0.75f), 0xFF202124.toInt(), 0xFF5F6368.toInt(),
                c(0.05f, 0.97f), primary, c(0.10f, 0.90f), 0xFF3C4043.toInt(), c(0.8f, 0.55f), c(0.25f, 0.85f), hue,
            ) else KeyboardTheme(
                c(0.35f, 0.12f), c(0.30f, 0.24f), c(0.30f, 0.18f), c(0.40f, 0.36f), 0xFFFFFFFF.toInt(), 0xFFB0B0B0.toInt(),
                c(0.30f, 0.28f), primary, c(0.35f, 0.12f), 0xFFE0E0E0.toInt(), primary, c(0.40f, 0.32f), hue,
            )
        }
    }
}
