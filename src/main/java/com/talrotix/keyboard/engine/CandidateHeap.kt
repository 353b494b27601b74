package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.WordCandidate

/**
 * Bounded collection keeping the [cap] highest-scored candidates, using linear scans
 * (intended for small caps).
 *
 * offer() dedupes by word string, keeping the higher score.
 */
internal class CandidateHeap(private val cap: Int) {

    private val items = ArrayList<WordCandidate>(cap + 1)

    val count: Int get() = items.size

    /** Dedupe-on-existing or grow-while-not-full, else replace-if-beats-min. */
    fun offer(c: WordCandidate) {
        var existing = -1
        // Duplicates are found by a linear scan, so each offer costs O(cap).
        for (i in items.indices) if (items[i].word == c.word) { existing = i; break }
        if (existing >= 0) {
            // An equal score keeps the earlier candidate.
            if (c.score > items[existing].score) items[existing] = c
            return
        }
        if (items.size < cap) { items.add(c); return }
        var minIdx = 0
        for (i in 1 until items.size) if (items[i].score < items[minIdx].score) minIdx = i
        // Strictly greater, so a newcomer tying the current minimum is dropped.
        if (c.score > items[minIdx].score) items[minIdx] = c
    }

    /** Candidates in descending score order. */
    fun sortedByScoreDesc(): List<WordCandidate> = items.sortedByDescending { it.score }

    fun best(): WordCandidate? = items.maxByOrNull { it.score }

    fun minScoreIfFull(): Float {
        // Until cap items are held this is 0f, not the smallest held score.
        if (items.size < cap) return 0f
        var min = Float.MAX_VALUE
        for (c in items) if (c.score < min) min = c.score
        return min
    }
}
