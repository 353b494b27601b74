/*
 * Drives ClipHistory with a lifetime read through a lambda over a local variable, so changing that
 * variable between calls changes what live returns. Restored clips go behind one added while
 * loading, every clip keeps a distinct id, and an overlong text is refused.
 */
package com.talrotix.keyboard.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ClipHistoryTest {

    @Test
    fun restoreMergesAndExpiryReadsTheCurrentLifetime() {
        var ttl = 100L
        val history = ClipHistory { ttl }
        history.add("kept while loading", 50)
        history.restore(listOf(Clip(1, "old", 10), Clip(2, "older", 5)), 60)
        val live = history.live(60)
        assertEquals(listOf("kept while loading", "old", "older"), live.map { it.text })
        assertEquals(3, live.map { it.id }.toSet().size)
        // At time 60 the restored clips are 50 and 55 old, both over 45, so both expire and only
        // the clip stamped 50 stays.
        ttl = 45
        assertEquals(listOf("kept while loading"), history.live(60).map { it.text })
        assertEquals(2, history.expiredLast)
        assertFalse(history.add("x".repeat(ClipRules.MAX_CHARS + 1), 61))
    }
}
