package com.talrotix.keyboard.engine

import kotlin.math.ln

/**
 * Packed bigram successor table.
 *
 * Keys are `(prevWordId << 32) | nextWordId` longs, sorted and binary-searched; each key has a
 * u8 boost (1..255) that [multiplier] turns into a multiplicative factor in (1.0, 2.0].
 *
 * Quantization is per-predecessor normalized: each predecessor's row is scaled by its local
 * maximum count, so the dynamic range between that row's successors is preserved instead of
 * many frequent successors saturating at the same ceiling.
 */
internal class BigramTable private constructor(
    private val keys: LongArray,
    private val boosts: ByteArray,
) {
    /**
     * Multiplicative boost for the pair, or 1f when the pair was never seen.
     */
    fun multiplier(prevWordId: Int, nextWordId: Int): Float {
        if (prevWordId < 0 || nextWordId < 0 || keys.isEmpty()) return 1f
        val key = pack(prevWordId, nextWordId)
        val idx = keys.binarySearch(key)
        // Byte is signed, so the mask restores 0..255; a stored 255 gives 2.0 and a stored 1 gives
        // about 1.004.
        return if (idx < 0) 1f else 1f + (boosts[idx].toInt() and 0xFF) / 255f
    }

    /**
     * Up to [limit] successors recorded for [prevWordId], as (nextWordId, boostU8) sorted by
     * descending boost then ascending id.
     */
    fun successors(prevWordId: Int, limit: Int): List<Pair<Int, Int>> {
        if (prevWordId < 0 || keys.isEmpty() || limit <= 0) return emptyList()
        // Successor ids are unsigned, so (prevWordId, 0) is the smallest key a row can have; found
        // or not, the index lands on the row's first key.
        val lo = keys.binarySearch(pack(prevWordId, 0))
        var i = if (lo >= 0) lo else -lo - 1
        val found = ArrayList<Pair<Int, Int>>()
        while (i < keys.size && (keys[i] ushr 32).toInt() == prevWordId) {
            found.add((keys[i] and 0xFFFFFFFFL).toInt() to (boosts[i].toInt() and 0xFF))
            i++
        }
        // Ascending id breaks boost ties, so equal boosts come back in a fixed order.
        found.sortWith(compareByDescending<Pair<Int, Int>> { it.second }.thenBy { it.first })
        return if (found.size > limit) found.subList(0, limit) else found
    }

    val size: Int get() = keys.size

    /** Heap bytes: 8 per key + 1 per boost. */
    fun sizeBytes(): Int = keys.size * 8 + boosts.size

    companion object {
        val EMPTY = BigramTable(LongArray(0), ByteArray(0))

        /**
         * Builds the table from (prevWordId, nextWordId, count) entries. Duplicate keys sum
         * their counts; quantization is per predecessor, normalized to that row's maximum
         * (see class KDoc).
         */
        fun build(entries: List<Triple<Int, Int, Long>>): BigramTable {
            if (entries.isEmpty()) return EMPTY
            val packedKeys = LongArray(entries.size)
            val packedCounts = LongArray(entries.size)
            var packedSize = 0
            // Sort entry indices by packed key, then merge duplicate keys into the packed arrays.
            val sortedIdx = entries.indices.sortedBy { pack(entries[it].first, entries[it].second) }
            for (i in sortedIdx) {
                val (a, b, c) = entries[i]
                val key = pack(a, b)
                if (packedSize > 0 && packedKeys[packedSize - 1] == key) {
                    packedCounts[packedSize - 1] += c
                } else {
                    packedKeys[packedSize] = key
                    packedCounts[packedSize] = c
                    packedSize += 1
                }
            }
            // Quantize per predecessor: ln(v + 1) * 255 / ln(rowMax + 1) → [1, 255] (minimum 1
            // so a seen pair never rounds to 0). Runs are contiguous after the sort. Within a
            // row the highest count maps to 255 and every lesser count keeps a proportionally
            // lower boost; log compression keeps large counts from dominating.
            val boosts = ByteArray(packedSize)
            var lo = 0
            while (lo < packedSize) {
                val prev = (packedKeys[lo] ushr 32).toInt()
                var hi = lo
                // Starting at 1 keeps maxLog at least ln 2, so a row of zero counts never divides
                // by zero.
                var maxCount = 1L
                while (hi < packedSize && (packedKeys[hi] ushr 32).toInt() == prev) {
                    maxCount = maxOf(maxCount, packedCounts[hi])
                    hi++
                }
                val maxLog = ln(maxCount + 1.0)
                for (i in lo until hi) {
                    // Example row {99, 9, 0}: maxLog = ln 100; 99 gives 255, 9 gives 127.5
                    // truncated to 127, 0 gives 0 and is raised to 1.
                    val level = ln(packedCounts[i] + 1.0) * 255.0 / maxLog
                    // NaN or -Infinity from counts below zero also end at 1; toByte stores
                    // 128..255 as negatives, which readers mask back.
                    boosts[i] = level.toInt().coerceIn(1, 255).toByte()
                }
                lo = hi
            }
            // Merged duplicates leave unused tail slots, while boosts already has exactly
            // packedSize entries.
            return BigramTable(packedKeys.copyOf(packedSize), boosts)
        }

        /** `(prevWordId << 32) | nextWordId`, both as unsigned 32-bit. */
        internal fun pack(prev: Int, next: Int): Long =
            (prev.toLong() and 0xFFFFFFFFL) shl 32 or (next.toLong() and 0xFFFFFFFFL)
    }
}
