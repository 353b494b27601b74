package com.talrotix.keyboard.ime

/**
 * Follow mode's evidence per language: each committed word's scores fold into a running
 * average, which gives the decoder's language weights and the language in front.
 */
class LanguageMomentum {
    private val evidence = HashMap<String, Float>()

    fun observe(scores: Map<String, Float>) {
        for ((lang, score) in scores) {
            evidence[lang] = (evidence[lang] ?: score) * (1 - RATE) + score * RATE
        }
    }

    /** Weights summing to 1 over [languages]; even while nothing is known. */
    fun weightsFor(languages: List<String>): Map<String, Float> {
        if (languages.isEmpty()) return emptyMap()
        val raw = languages.associateWith { (evidence[it] ?: 0f).coerceAtLeast(0f) + FLOOR }
        val sum = raw.values.sum()
        return raw.mapValues { it.value / sum }
    }

    /** The language with the most evidence, or null while none leads. */
    fun front(languages: List<String>): String? {
        val known = languages.filter { evidence.containsKey(it) }
        val best = known.maxByOrNull { evidence.getValue(it) } ?: return null
        return best.takeIf { known.none { o -> o != best && evidence[o] == evidence[best] } }
    }

    fun clear() = evidence.clear()

    private companion object {
        /** How much one word moves the average. */
        const val RATE = 0.3f
        /** Keeps every language in the running. */
        const val FLOOR = 0.05f
    }
}
