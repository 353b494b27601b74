package com.talrotix.keyboard.ui

/**
 * Pure math behind the user keyboard background: which sample size to decode with, how to scale
 * and rotate dimensions, which source rectangle to crop for center-crop fill, how to map the 0–100
 * image-alpha setting to an 8-bit alpha, and the alpha range for the key fills drawn over the image.
 *
 * Kept free of decoding/drawing types so it can be tested without Android.
 */
object BackdropFit {

    const val KEY_ALPHA_DEFAULT = 60
    const val IMAGE_ALPHA_DEFAULT = 100

    /** Keys never go more transparent than this. */
    const val KEY_ALPHA_MIN = 10

    /**
     * Largest power-of-two [BitmapFactory.Options.inSampleSize] that still keeps `max(w, h) / s`
     * at or above [maxLong] — the file is cut down on decode while the result stays at least as
     * large as the target. Non-positive inputs give 1.
     */
    fun sampleSize(srcW: Int, srcH: Int, maxLong: Int): Int {
        val long = maxOf(srcW, srcH)
        if (long <= 0 || maxLong <= 0) return 1
        var s = 1
        // Example: a 4000 px long side with maxLong 1000 gives s = 4, since 4000/4 = 1000; 8 would
        // drop it to 500.
        while (long / (s * 2) >= maxLong) s *= 2
        return s
    }

    /** Dimensions scaled down proportionally so the longer side is at most [maxLong]
     *  (each side at least 1); unchanged if already small enough or [maxLong] is non-positive. */
    fun scaledSize(w: Int, h: Int, maxLong: Int): Pair<Int, Int> {
        val long = maxOf(w, h)
        if (long > maxLong && maxLong > 0) {
            // Long math keeps w × maxLong from overflowing. Example: 4000×3000 at 1000 becomes
            // 1000×750.
            return maxOf(1, (w.toLong() * maxLong / long).toInt()) to maxOf(1, (h.toLong() * maxLong / long).toInt())
        }
        return w to h
    }

    /** Dimensions after EXIF rotation (height/width swap for 90/270). */
    fun rotatedSize(w: Int, h: Int, degrees: Int): Pair<Int, Int> =
        if (degrees % 180 != 0) h to w else w to h

    /**
     * The source rectangle `[left, top, right, bottom]` (ints) that aspect-fills a [dstW]×[dstH]
     * destination from a [srcW]×[srcH] image: the destination's aspect is kept, the overflow is
     * center-cropped. Non-positive inputs fall back to the whole image.
     */
    fun cropRect(srcW: Int, srcH: Int, dstW: Int, dstH: Int): IntArray {
        if (srcW <= 0 || srcH <= 0 || dstW <= 0 || dstH <= 0) return intArrayOf(0, 0, srcW.coerceAtLeast(0), srcH.coerceAtLeast(0))
        // Compare aspects without floats: src wider than dst ⇒ crop left/right.
        return if (srcW.toLong() * dstH > srcH.toLong() * dstW) {
            // Long products matter because BackdropCrop passes destination sizes scaled by 10000.
            // Example: 1000×500 into 1×1 keeps width 500, giving [250, 0, 750, 500]. At least one
            // pixel is always kept.
            val keepW = (srcH.toLong() * dstW / dstH).toInt().coerceIn(1, srcW)
            val left = (srcW - keepW) / 2
            intArrayOf(left, 0, left + keepW, srcH)
        } else {
            val keepH = (srcW.toLong() * dstH / dstW).toInt().coerceIn(1, srcH)
            val top = (srcH - keepH) / 2
            intArrayOf(0, top, srcW, top + keepH)
        }
    }

    /** 0–100 image-alpha pref → 8-bit alpha, rounded and clamped. */
    fun alpha255(pct: Int): Int = (pct.coerceIn(0, 100) * 255 + 50) / 100

    /**
     * EXIF orientation → clockwise rotation degrees, so portrait photos display upright.
     * The mirrored values (4, 5, 7) are treated as their rotation alone; everything
     * outside 3–8 is no rotation.
     */
    fun degreesFor(exifOrientation: Int): Int = when (exifOrientation) {
        3, 4 -> 180
        5, 6 -> 90
        7, 8 -> 270
        else -> 0
    }
}
