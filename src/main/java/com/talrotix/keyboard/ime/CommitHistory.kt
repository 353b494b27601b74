package com.talrotix.keyboard.ime

/**
 * Committed words by their position in the field, with the readings offered at commit time,
 * so a word the caret later lands in can be offered again with its alternatives.
 */
class CommitHistory {
    /** One committed [word] at [start]; [languages] is keyed by the lowercased reading. */
    class Record(
        val start: Int,
        val word: String,
        val alternatives: List<String>,
        val languages: Map<String, String>,
    )

    private val records = ArrayList<Record>()

    fun record(start: Int, word: String, alternatives: List<String>, languages: Map<String, String>) {
        if (start < 0 || word.isEmpty()) return
        // A new word replaces any record whose span it overlaps.
        records.removeAll { it.start < start + word.length && start < it.start + it.word.length }
        records.add(Record(start, word, alternatives, languages))
        while (records.size > CAPACITY) records.removeAt(0)
    }

    /** The record of [word] at [start], if there is one. */
    fun at(start: Int, word: String): Record? =
        records.lastOrNull { it.start == start && it.word.equals(word, ignoreCase = true) }

    /** [old] at [start] became [new]: the record keeps its alternatives. False when none was there. */
    fun replaced(start: Int, old: String, new: String): Boolean {
        val i = records.indexOfLast { it.start == start && it.word.equals(old, ignoreCase = true) }
        if (i < 0) return false
        val r = records[i]
        records[i] = Record(start, new, r.alternatives, r.languages)
        onEdit(start + old.length, old.length, new.length, except = records[i])
        return true
    }

    /** An edit ending at [at] (the old span's end) removed [deleted] chars and wrote [inserted]. */
    fun onEdit(at: Int, deleted: Int, inserted: Int) = onEdit(at, deleted, inserted, null)

    private fun onEdit(at: Int, deleted: Int, inserted: Int, except: Record?) {
        val from = at - deleted
        val delta = inserted - deleted
        val it = records.listIterator()
        while (it.hasNext()) {
            val r = it.next()
            if (r === except) continue
            when {
                at <= r.start -> if (delta != 0) it.set(Record(r.start + delta, r.word, r.alternatives, r.languages))
                from < r.start + r.word.length -> it.remove()
            }
        }
    }

    fun clear() = records.clear()

    private companion object {
        const val CAPACITY = 32
    }
}
