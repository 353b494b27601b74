package com.talrotix.keyboard.ui

import java.util.Locale
import kotlin.math.min

/**
 * The keyboard-background crop. Persisted as a rectangle in NORMALIZED image
 * coordinates `[left, top, right, bot]` (each 0..1); the gesture helpers work
 * on the same layout in image pixels.
 *
 * The gestures live here as pure functions of "frame + what the user touched",
 * so every guard (stay inside every edge, hold the aspect when scaling, keep a
 * usable minimum) is testable without a view system.
 */
object BackdropCrop {

    /** Scaling never drops the region below this fraction of the image's width
     *  (unless the largest legal crop is smaller still). */
    const val MIN_WIDTH_FRACTION = 0.1f

    // ---- persistence ----------------------------------------------------------

    /** Parses `"l,t,r,b"`; null for absent or malformed input. */
    fun parse(s: String?): FloatArray? {
        val parts = s?.split(',')?.takeIf { it.size == 4 } ?: return null
        val v = FloatArray(4)
        for (i in 0..3) v[i] = parts[i].trim().toFloatOrNull() ?: return null
        if (v.any { it < 0f || it > 1f }) return null
        // Zero-width or zero-height rectangles are rejected too, e.g. "0.2,0,0.2,1".
        if (v[0] >= v[2] || v[1] >= v[3]) return null    // empty or degenerate
        return v
    }

    /**
     * Locale.ROOT keeps the decimal point a '.', since a ',' separator would split into extra
     * fields and fail the four-part check in parse. Example: 0.25 becomes "0.25000".
     */
    fun format(r: FloatArray) =
        r.joinToString(",") { "%.5f".format(Locale.ROOT, it.coerceIn(0f, 1f)) }

    // ---- construction ---------------------------------------------------------

    /** The fraction corresponding to an absolute pixel rect on an image [w]×[h]. */
    fun fractionOf(frame: FloatArray, w: Int, h: Int) = floatArrayOf(
        frame[0] / w, frame[1] / h, frame[2] / w, frame[3] / h,
    )

    /** The largest [aspect]-shaped rectangle that fits an image [w]×[h], centred. */
    fun largest(w: Int, h: Int, aspect: Float): FloatArray {
        // Width is capped by whichever side binds first. Example: 1000×500 with aspect 1 gives cw
        // = ch = 500 and [250, 0, 750, 500].
        val cw = min(w.toFloat(), h.toFloat() * aspect)
        val ch = cw / aspect
        val left = (w - cw) / 2f
        val top = (h - ch) / 2f
        return floatArrayOf(left, top, left + cw, top + ch)
    }

    // ---- gestures -------------------------------------------------------------

    /**
     * Pans [frame] by ([dx],[dy]) (image px), clamped so it never leaves the image.
     *
     * When the drag would overrun an edge, the crop slides ALONG the edge at its
     * original size instead of being squeezed down — dragging into a corner
     * therefore parks the crop in that corner at full size.
     */
    fun moved(frame: FloatArray, dx: Float, dy: Float, w: Int, h: Int): FloatArray {
        val cw = frame[2] - frame[0]
        val ch = frame[3] - frame[1]
        // The upper bound is floored at 0 so coerceIn never gets max below min when the crop is
        // wider than the image; such a crop pins to the left edge. Example: w = 1000, width 400,
        // left 500, dx = 300 clamps left to 600.
        val left = (frame[0] + dx).coerceIn(0f, (w - cw).coerceAtLeast(0f))
        val top = (frame[1] + dy).coerceIn(0f, (h - ch).coerceAtLeast(0f))
        return floatArrayOf(left, top, left + cw, top + ch)
    }

    /**
     * Scales [frame] by [factor] about its centre, holding its aspect, bounded by the
     * image on every side and below by [MIN_WIDTH_FRACTION] of the image width.
     * A pinch that would overflow clamps at the largest legal crop, so the gesture
     * stays continuous at the limit. A degenerate frame resets to the largest square.
     */
    fun scaled(frame: FloatArray, factor: Float, w: Int, h: Int): FloatArray {
        val cw = frame[2] - frame[0]
        val ch = frame[3] - frame[1]
        if (cw <= 0f || ch <= 0f) return largest(w, h, 1f)
        val aspect = cw / ch
        val maxW = min(w.toFloat(), h.toFloat() * aspect)
        // Example: a 1000×500 image with aspect 0.5 gives maxW = 250 and minW = 100; with aspect
        // 2, maxW = 1000.
        val minW = min(MIN_WIDTH_FRACTION * w, maxW)
        val nw = (cw * factor).coerceIn(minOf(minW, maxW), maxW)
        val cx = (frame[0] + frame[2]) / 2f
        val cy = (frame[1] + frame[3]) / 2f
        val half = nw / 2f
        // A zero move reuses the edge clamp, so growing near a border pushes the crop inward
        // instead of letting it spill over.
        return moved(
            floatArrayOf(cx - half, cy - half / aspect, cx + half, cy + half / aspect),
            0f, 0f, w, h,
        )
    }

    // ---- rendering ------------------------------------------------------------

    /**
     * The source rectangle for cover-cropping a [w]×[h] image into a
     * [dstW]×[dstH] destination.
     *
     * Given a [cut], the destination is cover-fit inside that fraction of the image.
     */
    fun source(
        cut: FloatArray?, w: Int, h: Int,
        dstW: Number, dstH: Number,
    ): IntArray {
        if (cut == null) return BackdropFit.cropRect(w, h, dstW.toInt(), dstH.toInt())
        val left = (cut[0] * w).toInt().coerceIn(0, w)
        val top = (cut[1] * h).toInt().coerceIn(0, h)
        // Right and bottom are held at or past left and top, so the cut's width and height are
        // never negative.
        val right = (cut[2] * w).toInt().coerceIn(left, w)
        val bot = (cut[3] * h).toInt().coerceIn(top, h)
        // BackdropFit works in integer destination ratios.
        val inCut = BackdropFit.cropRect(right - left, bot - top, (dstW.toFloat() * 10000).toInt(), (dstH.toFloat() * 10000).toInt())
        // The ×10000 keeps four decimals of a fractional destination, e.g. 1.7778 by 1 becomes
        // 17778:10000. The result is relative to the cut, so it is shifted by the cut's origin
        // back into full-image pixels.
        return intArrayOf(inCut[0] + left, inCut[1] + top, inCut[2] + left, inCut[3] + top)
    }

    /** The preview's initial crop in image pixels: the largest window of the
     *  given [aspect], or, with a saved [cut], the [aspect]-shaped region inside it. */
    fun opening(cut: FloatArray?, w: Int, h: Int, aspect: Float): FloatArray =
        if (cut == null) largest(w, h, aspect)
        else source(cut, w, h, aspect, 1f).let { floatArrayOf(it[0].toFloat(), it[1].toFloat(), it[2].toFloat(), it[3].toFloat()) }
}
