package com.talrotix.keyboard.ime

/** The newest committed word: what retype and the correction strip work on. */
class LastCommit {
    /** The word a retype or backspace takes back; null once cleared. */
    var retypeWord: String? = null
        private set
    /** The word the correction strip shows; null when no strip is showing. */
    var stripWord: String? = null
        private set
    /** The language of each lowercased alternative. */
    var languages: Map<String, String> = emptyMap()
        private set
    private var alternatives: List<String> = emptyList()

    fun onCommit(
        word: String, strip: Boolean, alternatives: List<String>,
        languages: Map<String, String>, bare: String?,
    ) {
        retypeWord = word
        stripWord = if (strip) word else null
        // The bare literal leads the readings offered later.
        this.alternatives = if (bare != null) listOf(bare) + (alternatives - bare) else alternatives
        this.languages = languages
    }

    fun onReplaced(word: String) {
        retypeWord = word
        if (stripWord != null) stripWord = word
    }

    /** The readings to offer once [word] is taken back: its alternatives without it, at most [limit]. */
    fun offerAfterRetype(word: String, limit: Int): List<String> =
        alternatives.filter { !it.equals(word, ignoreCase = true) }.distinct().take(limit)

    /** The strip's readings shown beside next-word predictions: the word, then its alternatives. */
    fun besideWords(count: Int): List<String> {
        val word = stripWord ?: return emptyList()
        return (listOf(word) + alternatives).distinct().take(count)
    }

    fun clear() {
        retypeWord = null
        stripWord = null
        alternatives = emptyList()
        languages = emptyMap()
    }
}
