package com.talrotix.keyboard.ime

/** Display order for a batch of inline autofill suggestions. */
object AutofillRules {
    /** Unpinned first, pinned last; service order within each. */
    fun pinnedLast(pinned: List<Boolean>): List<Int> =
        pinned.indices.filterNot { pinned[it] } + pinned.indices.filter { pinned[it] }
}
