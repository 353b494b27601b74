package com.talrotix.keyboard.ui

/** Half-open zones over the bar's width, and how chips are split into pages. Pure, so the
 *  rules are testable in isolation. */
object BarZones {
    /** Page sizes for equal-width slots: a page takes consecutive chips while every slot, as
     *  wide as the widest chip so far, still fits [available], and never more than [maxZones].
     *  Without a usable width pages are simply filled up to [maxZones].
     *  [maxZones] below 1 is coerced to 1. */
    fun pages(widths: List<Float>, available: Float, maxZones: Int): List<Int> {
        if (widths.isEmpty()) return emptyList()
        val m = maxZones.coerceAtLeast(1)
        // Fills pages by count alone, using ceiling division: 7 chips with maxZones 3 give [3, 3,
        // 1].
        if (available <= 0f) return List((widths.size + m - 1) / m) { minOf(m, widths.size - it * m) }
        val pages = ArrayList<Int>()
        var i = 0
        while (i < widths.size) {
            // Tracks the widest chip so far, because every slot on the page is that wide.
            var widest = widths[i]
            var n = 1
            while (i + n < widths.size && n < m) {
                widest = maxOf(widest, widths[i + n])
                // Widths [30, 50, 20] in 120: two slots take 2 × 50 = 100, which fits, but three
                // take 150, so the page holds 2. The first chip always gets a page even if it
                // alone is too wide, so the loop always advances.
                if ((n + 1) * widest > available) break
                n++
            }
            pages += n
            i += n
        }
        return pages
    }

    /** Geometry for [n] equal zones across [available]. */
    fun equalLayout(n: Int, available: Float): Layout {
        // n of 0 or less is treated as 1 for the division, but the arrays still use n.
        val slot = available / n.coerceAtLeast(1)
        return Layout(FloatArray(n + 1) { slot * it }, FloatArray(n) { slot * (it + 0.5f) })
    }

    /** Zone spans for real [widths] with a fixed [gap] between neighbours, the whole centred
     *  with the slack split on both sides; zone boundaries sit in the middle of each gap. */
    fun compactLayout(widths: List<Float>, available: Float, gap: Float): Layout {
        // With no chips or one chip, a single zone spans the whole width.
        if (widths.size <= 1) return equalLayout(1, available)
        val slack = available - (widths.sum() + gap * (widths.size - 1))
        // Negative slack clamps to 0, so an overfull row starts at the left edge and runs past the
        // right.
        var x = (slack / 2f).coerceAtLeast(0f)
        val bounds = FloatArray(widths.size + 1)
        val centers = FloatArray(widths.size)
        for (i in widths.indices) {
            centers[i] = x + widths[i] / 2f
            x += widths[i]
            if (i < widths.lastIndex) {
                bounds[i + 1] = x + gap / 2f
                x += gap
            }
        }
        // The outer bounds are 0 (the array default) and available, so the end zones also take the
        // slack margins.
        bounds[widths.size] = available
        return Layout(bounds, centers)
    }

    class Layout(val bounds: FloatArray, val centers: FloatArray)

    /** The zone a coordinate falls in; anything past the last inner bound is the last zone. */
    fun zoneOf(layout: Layout, x: Float): Int {
        val n = layout.centers.size
        /**
         * bounds[0] is never tested, so negative x falls in zone 0; with no centres this returns
         * -1.
         */
        for (z in 1 until n) if (x < layout.bounds[z]) return z - 1
        return n - 1
    }

    /** Index of the first zone on [page]. */
    fun startOfPage(pageSizes: List<Int>, page: Int): Int {
        var zone = 0
        // page is clamped; a page past the end returns the total number of chips.
        for (p in 0 until page.coerceIn(0, pageSizes.size)) zone += pageSizes[p]
        return zone
    }

    /** Page sizes for chips laid side by side at their real [widths] with [gap] between them,
     *  at most [maxZones] to a page. */
    fun compactPages(widths: List<Float>, available: Float, gap: Float, maxZones: Int): List<Int> {
        if (widths.isEmpty()) return emptyList()
        val m = maxZones.coerceAtLeast(1)
        // Without a usable width this falls back to filling pages by count.
        if (available <= 0f) return pages(widths, available, m)
        val pages = ArrayList<Int>()
        var i = 0
        while (i < widths.size) {
            var n = 1
            var used = widths[i]
            while (i + n < widths.size && n < m) {
                used += gap + widths[i + n]
                // Gaps count toward the width: 40 + 10 + 40 = 90 overflows 85, so each of those
                // chips gets its own page.
                if (used > available) break
                n++
            }
            pages += n
            i += n
        }
        return pages
    }
}
