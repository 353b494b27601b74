/*
 * Tests WordPredictor built over the bundled English list and the qwerty geometry. Taps and
 * synthetic swipes decode to words, and tapAutocorrect decides whether a tentative word replaces
 * the literal. Next words come from counted pairs or a bundled bigram table, and dictionary
 * questions reflect merged, blocked and swapped spellings.
 */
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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.StringReader
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class WordPredictorTest {
    private val g = Boards.qwerty()
    private val pairs = ConcurrentHashMap<String, Int>()

    private fun dict(merge: List<Pair<String, Int>> = emptyList(), blocked: Set<String> = emptySet(),
                     swaps: Map<String, String> = emptyMap()) = Boards.english(merge, blocked, swaps)

    private fun predictor(d: LoadedDictionary = dict()) = Boards.predictor(d, g, pairs)

    /**
     * Each tap sits at its key's centre shifted by dx and dy, 100 ms after the previous one, and
     * is held 50 ms.
     */
    private fun taps(word: String, dx: Float = 0f, dy: Float = 0f) = word.mapIndexed { i, c ->
        val code = Alphabet.codeOf(c)
        TapToken(StreamId.LEFT, code, g.centerX(code) + dx, g.centerY(code) + dy, false, i * 100L, i * 100L + 50)
    }

    /**
     * The trace joins key centres, each nudged by 0.1 on both axes, with four evenly spaced points
     * between each pair of letters, so the gives 1 + 5 + 5 = 11 points.
     */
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
        // Every letter is also listed as a contact at time 0.
        val contacts = word.map { SwipeToken.Contact(Alphabet.codeOf(it), 0L) }
        return SwipeToken(StreamId.RIGHT, xs.toFloatArray(), ys.toFloatArray(), contacts, 0L, 500L)
    }

    @Test fun tapsOnTheKeysDecodeTheWordWithCompletions() {
        val p = predictor()
        val the = p.decode(taps("the"), emptyList()).candidates
        assertEquals("the", the[0].word)
        assertEquals(WordCandidate.Source.EXACT_TAP, the[0].source)
        assertTrue(the.drop(1).any { it.source == WordCandidate.Source.COMPLETION && it.word.startsWith("the") })
        // Taps off centre by 0.25 and 0.2 still rank hello first.
        assertEquals("hello", p.decode(taps("hello", 0.25f, 0.2f), emptyList()).candidates[0].word)
        // Two letters tapped the wrong way round still find the word.
        assertEquals("the", p.decode(taps("teh"), emptyList()).candidates[0].word)
        assertEquals("the", p.decode(taps("hte"), emptyList()).candidates[0].word)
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
        // A word that is not held stays when the tentative is a far reach.
        assertNull(p.tapAutocorrect("zorbix", WordCandidate("around", 1e-5f, WordCandidate.Source.CORRECTION), 0.6f, 0f))
        // A literal equal to the tentative word leaves nothing to replace.
        assertNull(p.tapAutocorrect("the", WordCandidate("the", 1f, WordCandidate.Source.EXACT_TAP), 0.6f, 1f))
        // A literal that is a word stays unless the tentative holds the share; unmeasured, it stays.
        val car = WordCandidate("car", 0.2f, WordCandidate.Source.CORRECTION)
        // With the fourth argument at 0.5, a third argument of 0.6 keeps cat, while 0.2 lets car
        // replace it.
        assertNull(p.tapAutocorrect("cat", car, 0.6f, 0.5f))
        assertEquals("car", p.tapAutocorrect("cat", car, 0.2f, 0.5f)?.word)
        assertNull(p.tapAutocorrect("cat", car, 0.2f, Float.NaN))
    }

    @Test fun nextWordsFromCountedPairs() {
        val p = predictor()
        // With no counted pairs, good has no next words.
        assertTrue(p.nextWords("good", 10, true).isEmpty())
        pairs[WordPredictor.pairKey("good", "morning")] = 2
        assertEquals("morning", p.nextWords("good", 10, true)[0].word)
    }

    @Test fun bundledBigramsRankByBoostThenFrequency() {
        val d = dict()
        // The table reads one pair and count per line. zzqx is dropped even with count 50, and the
        // capitalised Good still finds the rest, with luck at 90 first and night ahead of morning
        // at the tied 9.
        val table = DictionaryLoader.loadBigrams(StringReader("good morning 9\ngood night 9\ngood luck 90\ngood zzqx 50\n"), d.trie)
        val next = Boards.predictor(d, g, pairs, table).nextWords("Good", 10, false).map { it.word }
        assertEquals(listOf("luck", "night", "morning"), next)
    }

    @Test fun userWordsBlockedWordsAndBritishSpelling() {
        // quux is left out of the merge list, while zorblax keeps its count.
        assertEquals(listOf("zorblax" to 2), DictionaryLoader.userWordsForMerge(listOf("zorblax" to 2, "quux" to 1)))
        val p = predictor(dict(merge = listOf("zorblax" to 3), blocked = setOf("hello"), swaps = mapOf("color" to "colour")))
        // A merged user word counts as a held spelling but not as one from the list.
        assertTrue(p.holdsSpelling("zorblax"))
        assertFalse(p.holdsListSpelling("zorblax"))
        assertFalse(p.isWord("hello"))
        // The swap makes colour a word in place of color.
        assertTrue(p.isWord("colour"))
        assertFalse(p.isWord("color"))
    }

    @Test fun dictionaryQuestions() {
        val p = predictor()
        assertTrue(p.isWord("the"))
        // The apostrophe keeps don' a live prefix.
        assertTrue(p.isLivePrefix("don'"))
        assertTrue(p.holdsListPrefix("th"))
        assertFalse(p.isLivePrefix("zzq"))
        // A spelling not in the list gets a negative frequency byte.
        assertTrue(p.frequencyByte("zzzq") < 0)
        assertTrue(p.holdsExactSpelling("I"))
        assertFalse(p.holdsExactSpelling("i"))
    }
}
