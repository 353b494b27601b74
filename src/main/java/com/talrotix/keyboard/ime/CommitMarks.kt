package com.talrotix.keyboard.ime

import kotlin.collections.ArrayDeque

/**
 * The most recently committed words (at most [CAPACITY]), each identified by its span in the editor text.
 *
 * A mark can carry the lesson its commit bumped. [armsLesson] decides whether a reopened mark may revoke it.
 */
class CommitMarks {
    /** One recorded commit: [word] at [start] in the editor, and the [lesson] it bumped ([word] is recorded lowercase). */
    data class Mark(val start: Int, val word: String, val lesson: CommitLesson?, val spaced: Boolean = false) {
        /**
         * Exclusive end: "the" at 5 gives end 8.
         */
        val end: Int get() = start + word.length
    }

    private val marks = ArrayDeque<Mark>()

    /** The newest mark — the only one [reopened] may return. */
    val newest: Mark? get() = marks.lastOrNull()

    /** Record [word] committed at [start]. A repeat commit of the same word at the same position carries the prior mark's [lesson] forward unless a fresh [lesson] is given; marks the new span overlaps are dropped first. */
    fun record(start: Int, word: String, lesson: CommitLesson?) {
        if (start < 0 || word.isEmpty()) return
        val w = word.lowercase()
        // A fresh lesson wins; otherwise an identical word at the same start inherits the older
        // mark's lesson, so recommitting after a reopen keeps it revocable.
        val carried = lesson ?: marks.lastOrNull { it.start == start && it.word == w }?.lesson
        // Half-open overlap test; an identical span overlaps itself, so the older duplicate is
        // removed before the new mark is added.
        marks.removeAll { it.start < start + w.length && start < it.end }
        marks.addLast(Mark(start, w, carried))
        // Oldest marks fall off the front: with CAPACITY 2, a third commit evicts the first.
        while (marks.size > CAPACITY) marks.removeFirst()
    }

    /** A space landed directly after the newest committed word ending at [end]: flag its mark as spaced. */
    fun spaceAt(end: Int) = setSpaced(end, true)

    /** The space after the newest committed word ending at [end] was taken back: clear the spaced flag. */
    fun unspaceAt(end: Int) = setSpaced(end, false)

    private fun setSpaced(end: Int, spaced: Boolean) {
        val last = marks.lastOrNull() ?: return
        // Only the newest mark can be flagged; a space after an older word changes nothing.
        if (last.end == end) marks[marks.size - 1] = last.copy(spaced = spaced)
    }

    /** If the newest mark starts at exactly [start] and its word begins with [fragment] (case-insensitively), return it; otherwise null. */
    fun reopened(start: Int, fragment: String): Mark? {
        if (fragment.isEmpty()) return null
        val last = marks.lastOrNull() ?: return null
        // Start must match exactly; "th" reopens "the" at the same start, while an empty fragment
        // never reopens anything.
        return last.takeIf { it.start == start && last.word.startsWith(fragment.lowercase()) }
    }

    /** Forget one mark. */
    fun drop(mark: Mark) { marks.remove(mark) }

    /** Drop every mark still carrying [lesson]. */
    fun forget(lesson: CommitLesson) { marks.removeAll { it.lesson === lesson } }

    /**
     * A user edit at [at] removed [deleted] chars before it and inserted [inserted] new ones. Marks starting at or after [at] shift by the delta; a mark whose start lay inside the deleted range is retired, as is one starting exactly where a pure deletion began. Marks starting before the deleted range are kept.
     */
    fun onEdit(at: Int, deleted: Int, inserted: Int) {
        val deleteStart = at - deleted
        val delta = inserted - deleted
        val it = marks.listIterator()
        while (it.hasNext()) {
            val m = it.next()
            when {
                // An insertion exactly at a word's start pushes it right; deleting 3 and inserting
                // 1 at or before 10 moves a mark at 10 to 8.
                at <= m.start -> if (delta != 0) it.set(m.copy(start = m.start + delta)) // at or after the edit: shift
                // Here the start lies after deleteStart but before at, so it was deleted.
                deleteStart < m.start -> it.remove() // the deletion took the word's start
                // A mixed replacement starting at the word keeps the mark; only a pure deletion
                // from there retires it.
                deleted > 0 && inserted == 0 && deleteStart == m.start -> it.remove() // a pure deletion began exactly at the word
            }
        }
    }

    fun clear() { marks.clear() }

    companion object {
        /** How many marks are kept. */
        const val CAPACITY = 2
    }
}

/** Whether [mark]'s lesson may be revoked for a reopen showing [fragment]: it needs a lesson, and either a space followed the word or [fragment] is shorter than it. */
fun armsLesson(mark: CommitMarks.Mark, fragment: String): Boolean =
    mark.lesson != null && (mark.spaced || fragment.length < mark.word.length)
