package com.talrotix.keyboard.ime

import com.talrotix.keyboard.data.UserWord

/**
 * [top] followed by the rows of [capitals] and then [mergeable] whose word is not already present;
 * when both of those are empty it returns [top] itself.
 */
fun loadedUserRows(
    top: List<UserWord>,
    capitals: List<UserWord>,
    mergeable: List<UserWord> = emptyList(),
): List<UserWord> {
    // Returns the same list instance, not a copy.
    if (capitals.isEmpty() && mergeable.isEmpty()) return top
    // Duplicates inside top are kept; only capitals and mergeable are filtered, and capitals win
    // over mergeable.
    val known = HashSet<String>(top.map { row -> row.word })
    val rows = ArrayList<UserWord>(top.size + capitals.size + mergeable.size)
    rows += top
    capitals.forEach { row: UserWord -> if (known.add(row.word)) rows += row }
    mergeable.forEach { row: UserWord -> if (known.add(row.word)) rows += row }
    return rows
}
