package com.talrotix.keyboard.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException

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
        ttl = 45
        assertEquals(listOf("kept while loading"), history.live(60).map { it.text })
        assertEquals(2, history.expiredLast)
        assertFalse(history.add("x".repeat(ClipRules.MAX_CHARS + 1), 61))
    }

    @Test
    fun decodeThrowsIOExceptionOnBadInput() {
        val good = ClipCodec.encode(listOf(Clip(1, "hello", 2)))
        assertEquals(listOf(Clip(1, "hello", 2)), ClipCodec.decode(good))
        for (bad in listOf(ByteArray(0), good.copyOf(good.size - 1), good + 0, byteArrayOf(0, 0, 0, 1, 0x7f, -1, -1, -1))) {
            assertThrows(IOException::class.java) { ClipCodec.decode(bad) }
        }
    }
}
