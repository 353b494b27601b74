package com.talrotix.keyboard.engine.models

/**
 * A decoded word and the factors of its [score] (>= 0, higher is better): the path or tap
 * distance, the word's frequency, the bundled bigram boost, the user's count and pair boosts and
 * the swipe contact factor. [joinAt] is the index of the `'` joining an elision head, -1 for none.
 */
data class WordCandidate(
    val word: String,
    val score: Float,
    val source: Source,
    val language: String = "",
    val dtwDistance: Float = 0f,
    val frequencyWeight: Float = 1f,
    val bigramMultiplier: Float = 1f,
    val personalBoost: Float = 1f,
    val contactKeep: Float = 1f,
    val personalBigram: Float = 1f,
    val joinAt: Int = -1,
) {
    enum class Source { EXACT_TAP, COMPLETION, CORRECTION, SWIPE }
}
