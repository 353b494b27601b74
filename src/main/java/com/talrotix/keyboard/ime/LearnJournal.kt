package com.talrotix.keyboard.ime

import kotlin.math.max

/**
 * Journals learned words for each open load session until that session is
 * taken or superseded.
 */
class LearnJournal {
    /** One observation of a learned word: the language, the word, and its amount. */
    class Learn(val lang: String, val word: String, val amount: Int)

    /**
     * Ids only grow, so "earlier" means a smaller id.
     */
    private var next = 0
    private val open = mutableMapOf<Int, MutableList<Learn>>()
    /**
     * -1 means nothing installed yet, so correct returns true for any mark from 0 up.
     */
    private var installed = -1

    /** Opens a session, starting its pending-word journal, and returns its id. */
    fun open(): Int {
        val load = next++
        open[load] = mutableListOf()
        return load
    }

    /** Buffers one word into the journal of every open session. */
    fun note(lang: String, word: String, amount: Int) {
        // With no open session the word is dropped, not kept.
        if (open.isEmpty()) return
        val learn = Learn(lang, word, amount)
        for (list in open.values) list.add(learn)
    }

    /**
     * Closes session [load] and every earlier one, returning [load]'s journal,
     * or null if [load] is not open.
     */
    fun take(load: Int): List<Learn>? = open[load]?.also { open.keys.removeAll { it <= load } }

    /** Session [load] supersedes the earlier ones: closes those and keeps [load] open. */
    fun supersede(load: Int): Boolean {
        if (load !in open) return false
        // Later sessions stay open too.
        open.keys.removeAll { it < load }
        return true
    }

    /** A worker installed new dictionaries at [load]. */
    fun installed(load: Int) {
        // max keeps a late report from an older load from lowering the mark.
        installed = max(installed, load)
    }

    /** The next session id — the value to remember for a later [correct]. */
    fun mark(): Int = next

    /**
     * Buffers a corrected word, with [gap] as its amount, into every session
     * opened before [mark]. Returns whether nothing at or after [mark] has been
     * installed yet.
     */
    fun correct(mark: Int, lang: String, word: String, gap: Int): Boolean {
        val learn = Learn(lang, word, gap)
        // E.g. mark 3 with sessions 2 and 4 open: only 2 gets the word.
        for ((load, list) in open) if (load < mark) list.add(learn)
        // E.g. with installed 3, correct(3, …) returns false.
        return installed < mark
    }
}
