package com.talrotix.keyboard.ui

import kotlin.math.abs
import kotlin.math.pow

/** HSV colour arithmetic on packed ARGB ints: hue in degrees, saturation and value 0..1. */
object Hsv {

    /** The opaque colour of [hue], [saturation], [value]. */
    fun toColor(hue: Float, saturation: Float, value: Float): Int {
        val h = ((hue % 360f) + 360f) % 360f / 60f
        val s = saturation.coerceIn(0f, 1f)
        val v = value.coerceIn(0f, 1f)
        val c = v * s
        val x = c * (1f - abs(h % 2f - 1f))
        val (r, g, b) = when (h.toInt()) {
            0 -> Triple(c, x, 0f)
            1 -> Triple(x, c, 0f)
            2 -> Triple(0f, c, x)
            3 -> Triple(0f, x, c)
            4 -> Triple(x, 0f, c)
            else -> Triple(c, 0f, x)
        }
        val m = v - c
        return (0xFF shl 24) or (byte(r + m) shl 16) or (byte(g + m) shl 8) or byte(b + m)
    }

    fun toColor(hue: Int, saturation: Float, value: Float): Int = toColor(hue.toFloat(), saturation, value)

    /** Hue in degrees 0..360; 0 for a grey. */
    fun hueOf(color: Int): Float {
        val r = red(color); val g = green(color); val b = blue(color)
        val max = maxOf(r, g, b); val d = max - minOf(r, g, b)
        if (d == 0f) return 0f
        val h = when (max) {
            r -> ((g - b) / d) % 6f
            g -> (b - r) / d + 2f
            else -> (r - g) / d + 4f
        } * 60f
        return if (h < 0f) h + 360f else h
    }

    fun saturationOf(color: Int): Float {
        val max = maxOf(red(color), green(color), blue(color))
        return if (max == 0f) 0f else (max - minOf(red(color), green(color), blue(color))) / max
    }

    fun valueOf(color: Int): Float = maxOf(red(color), green(color), blue(color))

    /** Relative luminance 0..1 (sRGB, as WCAG defines it). */
    fun luminance(color: Int): Float =
        0.2126f * linear(red(color)) + 0.7152f * linear(green(color)) + 0.0722f * linear(blue(color))

    private fun linear(c: Float): Float = if (c <= 0.03928f) c / 12.92f else ((c + 0.055f) / 1.055f).pow(2.4f)
    private fun red(color: Int) = (color shr 16 and 0xFF) / 255f
    private fun green(color: Int) = (color shr 8 and 0xFF) / 255f
    private fun blue(color: Int) = (color and 0xFF) / 255f
    private fun byte(f: Float) = (f * 255f + 0.5f).toInt().coerceIn(0, 255)
}
