package com.talrotix.keyboard.ui

/**
 * How a gesture shows itself on the keys — purely presentational.
 *
 * The same word can draw as the swept line ([TRAIL]), as the resolved keys lit up
 * ([KEYS]), or both.
 */
enum class SwipeLook(
    val value: String,
    val drawsTrail: Boolean,
    val drawsKeys: Boolean,
) {
    /**
     * fromPref matches these strings exactly, so renaming one makes a stored setting read as
     * TRAIL.
     */
    TRAIL(value = "trail", drawsTrail = true, drawsKeys = false),
    KEYS(value = "keys", drawsTrail = false, drawsKeys = true),
    BOTH(value = "both", drawsTrail = true, drawsKeys = true);

    companion object {
        /** Unknown/absent value reads as the Trail look. */
        fun fromPref(value: String?): SwipeLook = entries.firstOrNull { it.value == value } ?: TRAIL
    }
}
