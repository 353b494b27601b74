package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.TapToken
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class WordComposerTest {
    private val g = Boards.qwerty()
    private val pairs = ConcurrentHashMap<String, Int>()
    private val p = File("src/main/assets/dictionaries/en_wordlist.txt").bufferedReader().use {
        DictionaryLoader.load(it, emptyList(), emptySet(), emptyMap(), Alphabet.LATIN, emptyMap())
    }.let { WordPredictor(it.trie, BigramTable.EMPTY, g, it.forms, ConcurrentHashMap(), pairs, "en", it.learned) }
    private var decoded: WordPredictor.Decode? = null
    private val composer = WordComposer({ listOf(p) }, { decoded = it })

    private fun tap(c: Char, t: Long) = Alphabet.codeOf(c).let { TapToken(StreamId.LEFT, it, g.centerX(it), g.centerY(it), false, t, t + 40) }

    @Test fun tokensDecodeAndCommitsBuildTheContext() {
        "goo".forEachIndexed { i, c -> composer.onToken(tap(c, i * 100L)) }
        assertEquals("goo", decoded!!.literal)
        assertTrue(decoded!!.candidates.any { it.word == "good" })
        composer.truncate(2)
        assertEquals("go", decoded!!.literal)
        composer.commitWord("good")
        assertFalse(composer.hasPendingWord)
        composer.anchorContext("morning")
        assertEquals(listOf("good", "morning"), composer.contextSnapshot())
        assertFalse(composer.reopenLastCommit("good"))
        assertTrue(composer.reopenLastCommit("Morning"))
        assertEquals(listOf("good"), composer.contextSnapshot())
    }

    @Test fun userPairsLiftTheFollowerInTheDecode() {
        composer.anchorContext("good")
        pairs[WordPredictor.pairKey("good", "morning")] = 5
        "mor".forEachIndexed { i, c -> composer.onToken(tap(c, i * 100L)) }
        assertEquals("morning", decoded!!.candidates.first { it.word != "mor" }.word)
    }
}
