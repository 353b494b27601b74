package com.talrotix.keyboard.data

/**
 * A user dictionary entry: [word] in language [lang], with its usage count and
 * timestamps. [display] is the form to show when it differs from [word], and
 * [caseVotes] counts the votes for that form.
 */
data class UserWord(
    val word: String,
    val lang: String,
    /** Usage hits; drives the ranking. */
    val frequency: Int,
    val updatedAt: Long,
    /** Display form when it differs from [word]; else null. */
    val display: String? = null,
    /** Votes for [display]. */
    val caseVotes: Int = 0,
    val addedAt: Long = 0,
)
