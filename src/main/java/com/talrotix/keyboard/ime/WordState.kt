package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.models.WordCandidate
import com.talrotix.keyboard.keys.ShiftState

/**
 * Live word and bar state shared by the IME's controllers. The service keeps
 * a single [WordState] instance and hands each controller the reference.
 */
internal class WordState {
    var wordShift: ShiftState.State = ShiftState.State.NONE
    /**
     * Cleared whenever a word is reopened or offered, together with a fresh wordShift.
     */
    var caseChosen = false
    var tentativeWord: String = ""
    var tentativeLength = 0
    /**
     * Null when no word has been reloaded; reloadWordUnderCursor sets it to the reloaded text.
     */
    var reloadedWord: String? = null
    var lastCandidates: List<WordCandidate> = emptyList()
    var lastTentative: WordCandidate? = null

    // Last decoded literal and its raw score (NaN = not measured).
    var lastLiteral: String = ""
    /**
     * NaN compares false with every value, so test for it with isNaN rather than a comparison.
     */
    var lastLiteralScore: Float = Float.NaN

    // Word → source language for the current candidates.
    var candidateLanguages: Map<String, String> = emptyMap()

    // Per-candidate language of the correction tier, alongside [lastCandidates].
    var correctionLanguages: Map<String, String> = emptyMap()

    // The tentative that was committed and is held on the bar as kept.
    var keptBar: KeptBar? = null
    // Word whose context the last reopened commit restored in the composer.
    var reopenedContext: String? = null
    // Lesson armed for the reopened commit, if any.
    var reopenedLesson: CommitLesson? = null
    // The word offered on the bar for a mid-word edit.
    var midWordOffer: WordAround? = null
    // History record captured with the mid-word offer.
    var midWordHistory: CommitHistory.Record? = null
    // The composer was seeded from text in the field rather than from input tokens.
    var seededWithoutTokens = false
    var swipeDecodeEmpty = false

}
