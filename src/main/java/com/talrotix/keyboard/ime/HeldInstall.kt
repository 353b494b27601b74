package com.talrotix.keyboard.ime

/**
 * Holds a dictionary install while a word is pending. Pure holder —
 * decides, never touches the engine.
 */
class HeldInstall {
    private var held: (() -> Unit)? = null

    val isHeld: Boolean get() = held != null

    /**
     * A build just finished: hold it while a word is pending, install it
     * now otherwise — a newer build always supersedes a stale hold.
     * Returns true when it held the install.
     */
    fun offer(wordPending: Boolean, install: () -> Unit): Boolean {
        // A hold replaces any earlier one, so only the newest build is installed.
        if (wordPending) { held = install; return true }
        held = null
        install()
        return false
    }

    /**
     * No word is pending any more: install what was held.
     * Returns true when it installed.
     */
    fun release(wordPending: Boolean): Boolean {
        val h = held ?: return false
        // A word is still pending: keep holding.
        if (wordPending) return false
        // Cleared before running, so a throwing install is not run again.
        held = null
        h()
        return true
    }
}
