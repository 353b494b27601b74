package com.talrotix.keyboard.ime

/** the part of a change that must be deleted, and the part that must be written, to turn one
 *  string into another. */
object TentativeEdit {

    /** one change: how many characters it cuts from the end, and what it puts in */
    data class Edit(val drop: Int, val add: String) {
        /** true when the edit neither deletes nor writes anything */
        val writesNothing: Boolean get() = drop == 0 && add.isEmpty()
    }

    /** the change turning [old] into [new], cut at their common prefix.
     *
     *  a surrogate pair is one character but two cells, and a cut between them breaks it, so
     *  the cut is set back a cell when it would. */
    fun between(old: String, new: String): Edit {
        val limit = minOf(old.length, new.length)
        var kept = 0
        // kept counts the matching leading cells. For example, "cat" to "cart" keeps 2, which
        // gives drop 1 and add "rt".
        while (kept < limit && old[kept] == new[kept]) kept++
        if (kept > 0 && old[kept - 1].isHighSurrogate()) kept--
        return Edit(drop = old.length - kept, add = new.substring(kept))
    }
}
