package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.StreamId
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.engine.models.WordCandidate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class WordPredictorTest {
    private val g = Boards.qwerty()
    private val counts = ConcurrentHashMap<String, Int>()
    private val pairs = ConcurrentHashMap<String, Int>()

    private fun dict(merge: List<Pair<String, Int>> = emptyList(), blocked: Set<String> = emptySet(),
                     swaps: Map<String, String> = emptyMap()) =
        File("src/main/assets/dictionaries/en_wordlist.txt").bufferedReader().use {
            DictionaryLoader.load(it, merge, blocked, swaps, Alphabet.LATIN, emptyMap())
        }

    private fun predictor(d: LoadedDictionary = dict()) =
        WordPredictor(d.trie, BigramTable.EMPTY, g, d.forms, counts, pairs, "en", d.learned)

    private fun taps(word: String, dx: Float = 0f, dy: Float = 0f) = word.mapIndexed { i, c ->
        val code = Alphabet.codeOf(c)
        TapToken(StreamId.LEFT, code, g.centerX(code) + dx, g.centerY(code) + dy, false, i * 100L, i * 100L + 50)
    }

    private fun swipe(word: String): SwipeToken {
        val xs = ArrayList<Float>()
        val ys = ArrayList<Float>()
        for (c in word) {
            val code = Alphabet.codeOf(c)
            val x = g.centerX(code) + 0.1f
            val y = g.centerY(code) - 0.1f
            if (xs.isNotEmpty()) for (s in 1..4) {
                xs += xs.last() + (x - xs.last()) * s / 5f; ys += ys.last() + (y - ys.last()) * s / 5f
            }
            xs += x; ys += y
        }
        val contacts = word.map { SwipeToken.Contact(Alphabet.codeOf(it), 0L) }
        return SwipeToken(StreamId.RIGHT, xs.toFloatArray(), ys.toFloatArray(), contacts, 0L, 500L)
    }

    @Test fun tapsOnTheKeysDecodeTheWordWithCompletions() {
        val p = predictor()
        val the = p.decode(taps("the"), emptyList()).candidates
        assertEquals("the", the[0].word)
        assertEquals(WordCandidate.Source.EXACT_TAP, the[0].source)
        assertTrue(the.drop(1).any { it.source == WordCandidate.Source.COMPLETION && it.word.startsWith("the") })
        assertEquals("hello", p.decode(taps("hello", 0.25f, 0.2f), emptyList()).candidates[0].word)
    }

    @Test fun swipesDecode() {
        val p = predictor()
        assertEquals("the", p.decode(listOf(swipe("the")), emptyList()).candidates[0].word)
        assertTrue(p.decode(listOf(swipe("good")), emptyList()).candidates.take(3).any { it.word == "good" })
    }

    @Test fun tapAutocorrect() {
        val p = predictor()
        val the = WordCandidate("the", 0.9f, WordCandidate.Source.CORRECTION, "en")
        assertEquals("the", p.tapAutocorrect("teh", the, 0.6f, 0f)?.word)
        assertNull(p.tapAutocorrect("the", WordCandidate("the", 1f, WordCandidate.Source.EXACT_TAP), 0.6f, 1f))
    }

    @Test fun nextWordsFromCountedPairs() {
        val p = predictor()
        assertTrue(p.nextWords("good", 10, true).isEmpty())
        pairs[WordPredictor.pairKey("good", "morning")] = 2
        assertEquals("morning", p.nextWords("good", 10, true)[0].word)
    }

    @Test fun userWordsBlockedWordsAndBritishSpelling() {
        val p = predictor(dict(merge = listOf("zorblax" to 3), blocked = setOf("hello"), swaps = mapOf("color" to "colour")))
        assertTrue(p.holdsSpelling("zorblax"))
        assertFalse(p.holdsListSpelling("zorblax"))
        assertFalse(p.isWord("hello"))
        assertTrue(p.isWord("colour"))
        assertFalse(p.isWord("color"))
    }

    @Test fun dictionaryQuestions() {
        val p = predictor()
        assertTrue(p.isWord("the"))
        assertTrue(p.isLivePrefix("don'"))
        assertTrue(p.holdsListPrefix("th"))
        assertFalse(p.isLivePrefix("zzq"))
        assertTrue(p.frequencyByte("zzzq") < 0)
        assertTrue(p.holdsExactSpelling("I"))
        assertFalse(p.holdsExactSpelling("i"))
    }
}
