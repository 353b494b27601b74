package com.talrotix.keyboard.settings

/** Preference key lists and key mappings shared by the settings and the keyboard. */
object Prefs {

    /** The languages the keyboard can store, one per subtype in R.xml.method. */
    val ALL_LANGUAGES: List<String> = listOf(
        "en", "ar", "cs", "de", "es", "fr", "he", "it", "no", "nl", "pl", "pt", "ro", "ru", "uk",
    )

    /** The look keys that keep a separate night value under [nightTwin]. */
    val NIGHT_TWINS: Set<String> = setOf(
        "pref_theme_mode", "pref_theme_brightness", "pref_theme_color_hex",
        "pref_trail_color", "pref_trail_color_hex", "pref_key_alpha", "pref_backdrop_alpha",
        "pref_backdrop", "pref_backdrop_crop", "pref_backdrop_crop_landscape",
    )

    private const val NIGHT = "_night"

    fun nightTwin(key: String): String = key + NIGHT

    /** The day key of a night twin; any other key is returned as it is. */
    fun dayKey(key: String): String =
        key.removeSuffix(NIGHT).takeIf { it != key && it in NIGHT_TWINS } ?: key

    /** The default "#RRGGBB" of a colour key or its night twin; null for other keys. */
    fun colorHexDefault(key: String): String? = when (dayKey(key)) {
        "pref_theme_color_hex" -> "#5468FF"
        // The old custom trail: hue 200 at 85% saturation, full brightness.
        "pref_trail_color_hex" -> "#26B7FF"
        else -> null
    }

    /** The Int settings kept apart for portrait and landscape. */
    val LANDSCAPE_TWINS: List<String> = listOf(
        "pref_suggestion_bar", "pref_drag_handle", "pref_bottom_pad", "pref_side_pad",
        "pref_bar_text_pct", "pref_recent_text_pct", "pref_home_row_spread",
    )

    fun landscapeTwin(base: String): String = base + "_landscape"
}
