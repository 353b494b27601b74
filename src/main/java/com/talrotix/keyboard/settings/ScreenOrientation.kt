package com.talrotix.keyboard.settings

import android.content.SharedPreferences
import android.content.res.Configuration
import kotlin.math.max
import kotlin.math.min

/** Which set of orientation settings the keyboard uses. */
object ScreenOrientation {

    /** A screen whose short side is at least this share of its long side counts as square. */
    private const val SQUARE_SHARE = 0.8f

    /** Landscape, or a square screen when `pref_square_as_landscape` is on. */
    fun landscape(configuration: Configuration, prefs: SharedPreferences): Boolean {
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) return true
        val w = configuration.screenWidthDp
        val h = configuration.screenHeightDp
        return prefs.getBoolean("pref_square_as_landscape", false) &&
            min(w, h) >= max(w, h) * SQUARE_SHARE
    }
}
