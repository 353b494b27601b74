package com.talrotix.keyboard.settings

import com.talrotix.keyboard.ui.Hsv

/**
 * A colour being mixed, held as hue (0..360), saturation and brightness next to the opaque colour
 * they make:
 *
 *  - a grey keeps the hue the slider is on, and black keeps the saturation as well;
 *  - dragging any slider re-tints at once;
 *  - picking a swatch or typing a code takes that colour's own settings wherever it has them.
 */
class ColourMix(initial: Int) {

    /** Hue in degrees, 0..359; saturation and brightness in 0..1. */
    var hue = 0f
        private set
    var saturation = 0f
        private set
    var brightness = 0f
        private set
    var color = OPAQUE
        private set

    init {
        // An initial grey or black leaves hue, and for black saturation, at 0, because takeColour
        // skips them.
        takeColour(initial)
    }

    /** The colour as #RRGGBB, for the hex field. */
    val hex get() = HexColor.format(color)

    /** The three sliders' positions: degrees for hue, percent for the other two. */
    val hueStep get() = Math.round(hue)
    /**
     * Rounds to the nearest percent. A typed colour with saturation 0.333 shows 33, and moving the
     * slider to 33 stores 0.33.
     */
    val saturationStep get() = Math.round(saturation * 100f)
    val brightnessStep get() = Math.round(brightness * 100f)

    /** Take the colour a hex code names. A typing fragment is not an error, so an invalid one
     *  leaves the mix where it was and reports false. */
    fun typed(raw: CharSequence?): Boolean {
        // Any result other than Valid returns before a field changes, so a fragment leaves the mix
        // as it was.
        val parsed = HexColor.parse(raw) as? HexColor.Result.Valid ?: return false
        takeColour(parsed.color)
        return true
    }

    /** Move to a swatch. */
    fun choose(swatch: Int) = takeColour(swatch)

    fun moveHue(degrees: Int) {
        // Clamps to 0..360, then wraps 360 to 0, so the hue always stays in 0..359.
        hue = (degrees.coerceIn(0, HUE_MAX) % HUE_MAX).toFloat()
        retint()
    }

    fun moveSaturation(percent: Int) {
        saturation = percent.coerceIn(0, 100) / 100f
        retint()
    }

    fun moveBrightness(percent: Int) {
        brightness = percent.coerceIn(0, 100) / 100f
        retint()
    }

    /**
     * The gradient stops drawn behind each slider. The hue track runs the full wheel; the
     * saturation and brightness tracks keep the other two settings at each end.
     */
    fun hueTrack(): IntArray = IntArray(HUE_STOPS) { stop -> Hsv.toColor(stop * 60f % 360f, 1f, 1f) }
    /**
     * Uses the kept hue, so the track stays tinted even when the colour is grey.
     */
    fun saturationTrack(): IntArray = intArrayOf(
        Hsv.toColor(hue, 0f, brightness),
        Hsv.toColor(hue, 1f, brightness),
    )
    fun brightnessTrack(): IntArray = intArrayOf(
        Hsv.toColor(hue, saturation, 0f),
        Hsv.toColor(hue, saturation, 1f),
    )

    private fun takeColour(c: Int) {
        // The alpha byte is always forced to FF. A swatch or code with any alpha comes out opaque.
        color = c or OPAQUE
        val value = Hsv.valueOf(color)
        val sat = Hsv.saturationOf(color)
        brightness = value
        // A grey has no hue of its own, so it must not settle one — it keeps the one the slider is on.
        if (value > 0f) saturation = sat
        if (value > 0f && sat > 0f) hue = Hsv.hueOf(color)
    }

    private fun retint() {
        // The colour is rebuilt from the three settings, so after a drag it may differ slightly
        // from a typed code.
        color = Hsv.toColor(hue, saturation, brightness)
    }

    companion object {
        const val HUE_MAX = 360
        /**
         * Stops fall at 0, 60, … 360 degrees. The seventh stop is 360 % 360 = 0, so the track ends
         * back on the hue it started with.
         */
        private const val HUE_STOPS = 7
        private const val OPAQUE = 0xFF000000.toInt()

        /** The preset colours offered as swatches. */
        val SWATCHES = intArrayOf(
            0xFF475DFF.toInt(),
            0xFF26B7FF.toInt(),
            0xFF00897B.toInt(),
            0xFF43A047.toInt(),
            0xFFF9A825.toInt(),
            0xFFFB8C00.toInt(),
            0xFFE53935.toInt(),
            0xFFD81B60.toInt(),
            0xFF8E24AA.toInt(),
            0xFF5E35B1.toInt(),
            0xFF6D4C41.toInt(),
            0xFF546E7A.toInt(),
            0xFF202124.toInt(),
            0xFF616161.toInt(),
            0xFF9E9E9E.toInt(),
            0xFFECEFF1.toInt(),
        )
    }
}
