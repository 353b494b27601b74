package com.talrotix.keyboard.ui

/** Fit a sticky label into a pixel budget with an ellipsis: either a prefix of [word] plus
 *  [ELLIPSIS] (end-cut) or its start and end joined by an ellipsis (middle-cut). A fallback
 *  cap, not a hot path — it re-measures shrinking candidates. */
object BarFit {
    const val ELLIPSIS = "\u2026"

    /** The shortest end-cut kept even when nothing fits — a few letters, never empty. */
    const val END_MIN = 3

    const val SIDE_MIN = 2

    /** [word] unchanged when it already fits [maxW] px (measured by [measure]); otherwise
     *  middle-cut when [middle] is set, else end-cut. */
    fun fit(word: String, maxW: Float, middle: Boolean, measure: (String) -> Float): String =
        if (measure(word) <= maxW) word else if (middle) middleCut(word, maxW, measure) else endCut(word, maxW, measure)

    private fun endCut(word: String, maxW: Float, measure: (String) -> Float): String {
        var keep = word
        // Shrinks one UTF-16 char per pass and stops at END_MIN chars even if the result is still
        // wider than maxW, so the label never drops below three letters plus the ellipsis.
        while (keep.length > END_MIN && measure(keep + ELLIPSIS) > maxW) keep = keep.dropLast(1)
        return keep + ELLIPSIS
    }

    /** Keep the start and end halves, join with an ellipsis: "Hom…ment", "You…task". Stops
     *  shrinking once four code points or fewer are kept. */
    private fun middleCut(word: String, maxW: Float, measure: (String) -> Float): String {
        val cps = word.codePoints().toArray()
        // Starts one code point short of the whole word, because fit only calls this after the
        // full word has failed to fit.
        var keep = cps.size - 1
        while (true) {
            // An odd count gives the head the extra code point: keep 7 makes head 4 and tail 3.
            val head = (keep + 1) / 2
            val tail = keep / 2
            val s = String(cps, 0, head) + ELLIPSIS + String(cps, cps.size - tail, tail)
            // At four code points or fewer it returns even if still too wide.
            if (keep <= 4 || measure(s) <= maxW) return s
            keep--
        }
    }
}
