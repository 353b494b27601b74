/*
 * Feeds tap tokens to a WordComposer whose decode callback stores the latest WordPredictor result.
 * It then checks how truncation, commits and anchored words shape the decode and the context list.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.TapToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class WordComposerTest {
    private val g = Boards.qwerty()
    private val pairs = ConcurrentHashMap<String, Int>()
    private val p = Boards.predictor(Boards.english(), g, pairs)
    private var decoded: WordPredictor.Decode? = null
    private val composer = WordComposer({ listOf(p) }, { decoded = it })

    /**
     * A tap lands on its key's centre on the left stream and lasts 40 ms.
     */
    private fun tap(c: Char, t: Long) = Alphabet.codeOf(c).let { TapToken(StreamId.LEFT, it, g.centerX(it), g.centerY(it), false, t, t + 40) }

    @Test fun tokensDecodeAndCommitsBuildTheContext() {
        "goo".forEachIndexed { i, c -> composer.onToken(tap(c, i * 100L)) }
        assertEquals("goo", decoded!!.literal)
        assertTrue(decoded!!.candidates.any { it.word == "good" })
        // Truncating to two letters decodes again, so the literal becomes go.
        composer.truncate(2)
        assertEquals("go", decoded!!.literal)
        composer.commitWord("good")
        assertFalse(composer.hasPendingWord)
        composer.anchorContext("morning")
        assertEquals(listOf("good", "morning"), composer.contextSnapshot())
        // Only the most recent context word, morning, can be reopened, even written with a
        // capital, and reopening drops it from the context.
        assertFalse(composer.reopenLastCommit("good"))
        assertTrue(composer.reopenLastCommit("Morning"))
        assertEquals(listOf("good"), composer.contextSnapshot())
    }

    @Test fun userPairsLiftTheFollowerInTheDecode() {
        composer.anchorContext("good")
        // The pair count is set after the composer exists, and the next decode still ranks morning
        // above every other candidate but the literal.
        pairs[WordPredictor.pairKey("good", "morning")] = 5
        "mor".forEachIndexed { i, c -> composer.onToken(tap(c, i * 100L)) }
        assertEquals("morning", decoded!!.candidates.first { it.word != "mor" }.word)
    }
}
