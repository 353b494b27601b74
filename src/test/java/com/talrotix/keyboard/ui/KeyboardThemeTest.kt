/*
 * Resolves keyboard themes for light, dark and custom modes. It checks that every drawn
 * text-on-background pair reaches a contrast ratio of at least 4.5. It also checks that the light
 * and dark backgrounds fall on the expected side of mid luminance.
 */
package com.talrotix.keyboard.ui

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardThemeTest {
    /**
     * Divides the lighter luminance plus 0.05 by the darker luminance plus 0.05, so the order of a
     * and b does not matter. Luminances of 1 and 0 give 1.05 / 0.05 = 21.
     */
    private fun contrast(a: Int, b: Int): Float {
        val (hi, lo) = listOf(Hsv.luminance(a), Hsv.luminance(b)).sortedDescending()
        return (hi + 0.05f) / (lo + 0.05f)
    }

    @Test fun resolvedThemesKeepTextReadable() {
        val app = RuntimeEnvironment.getApplication()
        for ((mode, brightness) in listOf("light" to "normal", "dark" to "normal", "custom" to "light", "custom" to "normal")) {
            // The same custom colour is passed for every mode; the brightness argument varies only
            // for custom.
            val t = KeyboardTheme.resolve(app, mode, 0xFF5468FF.toInt(), brightness)
            for ((text, bg) in listOf(t.keyText to t.key, t.keyText to t.keySpecial, t.suggestionText to t.suggestionBg, t.keyText to t.popupBg))
                assertTrue("$mode/$brightness", contrast(text, bg) >= 4.5f)
        }
        // The colour argument is 0 here, so these two checks depend only on the mode.
        assertTrue(Hsv.luminance(KeyboardTheme.resolve(app, "light", 0, "normal").background) > 0.5f)
        assertTrue(Hsv.luminance(KeyboardTheme.resolve(app, "dark", 0, "normal").background) < 0.5f)
    }
}
