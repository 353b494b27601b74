package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.WordPredictor

/**
 * The stored rows a pair decrease charges, with each one's share: the rows whose
 * [WordPredictor.pairKey] is [key], charged in turn up to their counts until [charge] is spent.
 */
fun pickPairRows(stored: List<StoredPair>, key: String, charge: Int): List<Pair<StoredPair, Int>> {
    var left = charge
    val out = ArrayList<Pair<StoredPair, Int>>()
    for (row in stored) {
        if (left <= 0) break
        if (row.count <= 0 || WordPredictor.pairKey(row.prev, row.next) != key) continue
        val take = minOf(left, row.count)
        out.add(row to take)
        left -= take
    }
    return out
}
