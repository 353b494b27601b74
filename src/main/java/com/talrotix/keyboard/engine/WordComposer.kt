package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken

/**
 * The word in hand: its tokens, decoded by every resident predictor after each change, and the
 * committed words before it, which give the decodes their bigram context. Each decode's merged
 * result goes to [onDecoded]. Main-thread only.
 */
class WordComposer(
    private val predictors: () -> List<WordPredictor>,
    private val onDecoded: (WordPredictor.Decode) -> Unit,
) {
    private val tokens = ArrayList<InputToken>()
    private val context = ArrayList<String>()
    private var weights: Map<String, Float> = emptyMap()
    private var pattern: List<Matcher> = emptyList()

    val hasPendingWord: Boolean get() = tokens.isNotEmpty()
    val tokenCount: Int get() = tokens.size
    /** End of the last token, -1 with none. */
    val lastTokenEnd: Long get() = tokens.maxOfOrNull { it.tEnd } ?: -1L
    /** The word came from [seed] rather than touches. */
    var bufferSeeded: Boolean = false
        private set

    fun hasSwipeToken(): Boolean = tokens.any { it is SwipeToken }
    fun tokensSnapshot(): List<InputToken> = ArrayList(tokens)
    fun contextSnapshot(): List<String> = ArrayList(context)

    fun onToken(t: InputToken) {
        tokens += t
        decode()
    }

    /** Replaces the word's tokens with [seeded] and decodes them. */
    fun seed(seeded: List<InputToken>) {
        tokens.clear()
        tokens += seeded
        bufferSeeded = true
        decode()
    }

    /** Keeps the first [n] tokens and decodes again. */
    fun truncate(n: Int) {
        while (tokens.size > n) tokens.removeAt(tokens.size - 1)
        decode()
    }

    /** Drops the word in hand; the context stays. */
    fun clear() {
        tokens.clear()
        pattern = emptyList()
        bufferSeeded = false
    }

    /** Drops the word in hand and the context. */
    fun reset() {
        clear()
        context.clear()
    }

    /** Ends the word as [word] and appends it to the context. */
    fun commitWord(word: String) {
        val g = predictors().firstOrNull()?.geometry
        if (DecodeTrace.enabled && g != null) {
            commitMissLine(word, tokens, pattern, g, if (bufferSeeded) "seed" else "touch", -1L)
                ?.let { line -> DecodeTrace.log { line } }
        }
        clear()
        anchorContext(word)
    }

    /** Makes [word] the previous word for the next decode. */
    fun anchorContext(word: String) {
        context += word
        if (context.size > CONTEXT) context.removeAt(0)
    }

    fun replaceLastContext(words: List<String>) {
        if (context.isNotEmpty()) context.removeAt(context.size - 1)
        context += words
    }

    fun replaceLastCommit(word: String) {
        if (context.isNotEmpty()) context[context.size - 1] = word
    }

    /** The context word [back] words before the newest changes from [old] to [new]. */
    fun replaceCommit(back: Int, old: String, new: String) {
        val i = context.size - 1 - back
        if (i in context.indices && context[i].equals(old, ignoreCase = true)) context[i] = new
    }

    /** Takes the newest committed word back out of the context when it is [word]. */
    fun reopenLastCommit(word: String): Boolean {
        if (context.lastOrNull()?.equals(word, ignoreCase = true) != true) return false
        context.removeAt(context.size - 1)
        return true
    }

    /** Follow-mode weights of the resident languages' candidates. */
    fun setLanguageWeights(m: Map<String, Float>) {
        weights = m
    }

    /** Decodes the tokens with every predictor and merges their candidates, weighted by language. */
    private fun decode() {
        val all = predictors()
        if (all.isEmpty()) return
        val decodes = all.map { it.decode(tokens, context) }
        val first = decodes[0]
        pattern = first.pattern
        val merged = decodes.flatMap { d ->
            d.candidates.map { c -> c.copy(score = c.score * (weights[c.language] ?: 1f)) }
        }.sortedWith(DecodeScoreComparator()).distinctBy { it.word }.take(LIMIT)
        onDecoded(WordPredictor.Decode(merged, first.literal, first.literalScore, first.pattern))
    }

    private companion object {
        const val CONTEXT = 8
        const val LIMIT = 8
    }
}
