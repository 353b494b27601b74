package com.talrotix.keyboard.ime

/**
 * Collects the views answered for a row of pills, with the slots ordered pinned last
 * ([AutofillRules.pinnedLast]). A slot answered with no view counts as failed.
 */
internal class PillBatch<T>(pinned: List<Boolean>) {
    /** The slots in the order their views must be added. */
    val order: List<Int> = AutofillRules.pinnedLast(pinned)
    private val pinnedAt = order.map { pinned[it] }
    /**
     * Every slot starts with no view and unanswered.
     */
    private val views = ArrayList<T?>(List(order.size) { null })
    private val answered = BooleanArray(order.size)

    var failed = 0
        private set

    /** Marks a slot answered. The batch is full once it returns true. */
    fun answer(slot: Int, view: T?): Boolean {
        // A second answer for a slot is ignored and returns false, so failed never counts a slot
        // twice.
        if (answered[slot]) return false
        answered[slot] = true
        views[slot] = view
        // A failed slot still counts as answered, so the batch can fill with failures.
        if (view == null) failed++
        return answered.all { it }
    }

    /** The views of the non-pinned slots that came back, in order. */
    fun scrolling(): List<T> = order.indices
        .filter { !pinnedAt[it] }
        .mapNotNull { views[it] }

    fun pinned(): List<T> = order.indices
        .filter { pinnedAt[it] }
        .mapNotNull { views[it] }
}
