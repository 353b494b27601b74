package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.DictionaryLoader
import com.talrotix.keyboard.keys.AutoCapitalization

/**
 * The voting rules for letter case learned from what you type. Committing a
 * capitalised word votes that shape up, committing it lowercase votes it back
 * down, and committing it as auto-capitalisation would shape it votes nothing.
 */

/** Votes on the case of one committed word. */
fun caseVote(
    committed: String,
    proposal: String?,
    held: Boolean,
    before: CharSequence?,
    learned: String?,
    lang: String,
): CaseVote = if (before == null) {
    // Without the preceding text the sentence-start check can't run.
    CaseVote.none("unread")
} else if (committed.length < 2) {
    // Single letters never vote.
    CaseVote.none("short")
} else if (startsNewSentence(before) && !hasInnerCapital(committed)) {
    // a sentence start capitalises the word regardless of its own case
    CaseVote.none("sentence")
} else {
    val tail = committed.lowercase()
    if (committed == tail) {
        // only a word with a learned capital can be voted down
        if (learned != null) CaseVote(-1, null) else CaseVote.none("lower")
    } else if (committed.count { it.isLetter() } > 1 && committed.none { it.isLowerCase() }) {
        // all-caps words of more than one letter don't vote
        CaseVote.none("caps")
    } else if (AutoCapitalization.forWord(tail, lang) == committed) {
        // shaped exactly as auto-capitalisation would shape it
        CaseVote.none("auto")
    } else if (held) {
        // a held shift doesn't vote
        CaseVote.none("held")
    } else if (committed == proposal) {
        // the keyboard proposed this shape itself
        CaseVote.none("proposed")
    } else {
        // Only this branch votes up with a shape.
        CaseVote(1, committed)
    }
}

/** Whether any letter after the first is upper-case while some letter is lower-case — `iPhone`, not `Word` or `ID`. */
fun hasInnerCapital(word: String): Boolean = word.drop(1).any { it.isUpperCase() } && word.any { it.isLowerCase() }

/**
 * Where the vote takes the word's learned case. Votes are kept within -2..5;
 * returns null when nothing changes.
 */
fun nextCase(
    old: DictionaryLoader.LearnedCase?,
    vote: CaseVote,
): DictionaryLoader.LearnedCase? {
    // Order matters. A different shape against a settled one lowers it, e.g. ("McDonald", 3) falls
    // to 2 and then 1, and only an unsettled case is replaced, with 1 vote.
    val change = when {
        vote.vote == 0 -> null
        // A down vote acts only on an existing case, e.g. 0 goes to -1, with a floor of -2.
        vote.vote < 0 -> old?.let { it.copy(votes = (it.votes + vote.vote).coerceIn(-2, 5)) }
        vote.display == null -> old?.let { it.copy(votes = (it.votes + 1).coerceIn(-2, 5)) }
        old == null -> DictionaryLoader.LearnedCase(vote.display, 1)
        // E.g. ("iPhone", 2) voted "iPhone" becomes 3, capped at 5.
        old.display == vote.display -> old.copy(votes = (old.votes + 1).coerceIn(-2, 5))
        // a different shape first wears down a settled one
        settled(old) -> old.copy(votes = (old.votes - 1).coerceIn(-2, 5))
        else -> DictionaryLoader.LearnedCase(vote.display, 1)
    }
    // Null when nothing changed, e.g. a further up vote at 5.
    return change.takeIf { it != null && it != old }
}

/** Whether the learned case has at least two votes. */
fun settled(lc: DictionaryLoader.LearnedCase?): Boolean = lc != null && lc.votes >= 2

/** Whether the settled state, or the display of a settled case, changed. */
fun leadChanged(old: DictionaryLoader.LearnedCase?, lc: DictionaryLoader.LearnedCase?): Boolean =
    settled(old) != settled(lc) || (settled(lc) && lc?.display != old?.display)

/** The settled learned capital for a lowercase word, unless [chosen]. */
fun learnedCapital(
    word: String,
    learned: DictionaryLoader.LearnedCase?,
    chosen: Boolean = false,
): String? = word.takeIf { !chosen && settled(learned) && it == it.lowercase() }
    ?.let { learned?.display }?.takeIf { it.lowercase() == word && it != word }
