package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.keys.ShiftState
import com.talrotix.keyboard.keys.WordCase
import com.talrotix.keyboard.layout.LayoutMutations

/**
 * Re-types and recases the word in hand — the live tentative one, or, right after a commit, the word
 * just typed.
 */
internal class WordEdits(private val ime: TalrotixIME) {
    /**
     * The committed word the last re-type took back, when the config has re-types avoid it; null
     * otherwise.
     */
    var retypeRejected: String? = null

    /**
     * Takes the word just typed back for another go: deletes its span and, for a committed word,
     * shows the re-type offer in the bar.
     */
    fun retypeCurrentWord() {
        ime.autospace.cancel()
        // An open mid-word offer is closed before the learner is unwound.
        if (ime.wordState.midWordOffer != null) ime.commit.abandonWord()
        ime.learner.unlearnLastPair()
        ime.forgetCommitMarks()
        val followedByWord = ime.ich.textAfterCursor(1)?.firstOrNull()?.isLetter() == true
        // Mid-word there is no letter run before the caret to take back.
        val inProgress = if (followedByWord) "" else trailingLetterRun(ime.ich.textBeforeCursor(41) ?: "")
        val word = ime.lastCommit.retypeWord
        val offer = if (word == null) emptyList() else ime.lastCommit.offerAfterRetype(word, 10)
        val langs = ime.lastCommit.languages
        // Reads 8 characters beyond the word so it can still be found when a few characters follow
        // it. -1 means no committed word, or none found behind the caret.
        val committed = word?.let { commitSpan(ime.ich.textBeforeCursor(it.length + 8) ?: "", it, 8) } ?: -1
        val span = retypeSpan(ime.wordState.tentativeLength, committed, inProgress)
        val source = retypeSource(ime.wordState.tentativeLength, committed)
        DecodeTrace.log {
            "  retype span=$span src=$source" +
                if (followedByWord) " midword" else ""
        }
        // A committed word that is taken back is unlearned.
        if (source == "commit" && word != null) ime.learner.unlearnWord(word)
        // Cleared on every re-type. It is kept only when the span came from the committed word and
        // the config asks for it.
        retypeRejected = word.takeIf { ime.config.retypeAvoidsRejected && source == "commit" }
        // Nothing to delete. The tentative state is still dropped so the next keystroke starts
        // fresh.
        if (span <= 0) {
            ime.commit.abandonWord()
            return
        }
        ime.ich.deleteBeforeCursor(span)
        // Records the edit just made: span characters removed, none inserted.
        ime.expectAfter(span, 0)
        // Only a committed word was added to the recent words, so only then is the newest dropped.
        if (source == "commit") ime.barContents.recentWords.dropNewest()
        ime.commit.abandonWord()
        ime.autospace.forget()
        ime.updateAutoShift()
        // Private mode gets no offer.
        if (source == "commit" && offer.isNotEmpty() && !ime.editorState.privateMode) {
            ime.barContents.showRetypeOffer(offer, langs)
        }
    }

    /**
     * Recases the word in hand to the case at [cell]'s position among the shift-case cells.
     */
    fun recaseWordInHand(cell: String) {
        // An unknown cell gives index -1, which getOrNull turns into null, so the call does
        // nothing.
        val next = WordCase.entries.getOrNull(LayoutMutations.SHIFT_CASE_CELLS.indexOf(cell)) ?: return
        recaseWordInHand(next)
    }

    fun recaseWordInHand(want: WordCase) {
        // A selection is its own scope.
        if (ime.selectionLength() != 0) {
            // A false return (no selected text) falls through to the word rules below. Any true
            // return, even a refused oversize selection, ends here.
            if (recaseSelection(want)) return
        }
        // With no tentative word, a caret inside a word recases that word.
        if (ime.wordState.tentativeLength == 0 && recaseAroundCursor(want)) return
        // A letter right after the caret: there is no word in hand to recase.
        if (ime.ich.textAfterCursor(1)?.firstOrNull()?.isLetter() == true) return
        val offer = ime.lastCommit.retypeWord
        val before = offer?.let { ime.ich.textBeforeCursor(it.length + 8) } ?: ""
        val committed = offer?.let { commitSpan(before, it, 8) } ?: -1
        DecodeTrace.log { "  recase to=$want src=${retypeSource(ime.wordState.tentativeLength, committed)} span=$committed" }
        // A live tentative word is the scope.
        if (ime.wordState.tentativeLength > 0) {
            val cased = want.applyTo(ime.wordState.tentativeWord)
            // The shift state and caseChosen are set even when the letters are already in that
            // case.
            ime.wordState.wordShift =
                when (want) {
                    WordCase.LOWER -> ShiftState.State.NONE
                    WordCase.TITLE -> ShiftState.State.SHIFT
                    WordCase.UPPER -> ShiftState.State.CAPS_LOCK
                }
            ime.wordState.caseChosen = true
            // Called before the no-change check, so lowercasing an already-lowercase word still
            // forgets its learned capital.
            forgetsCapital(want, cased)
            if (cased == ime.wordState.tentativeWord) return
            ime.replaceTentative(cased)
            ime.updateAutoShift()
            return
        }
        // The word just committed, still behind the caret: recase it and keep what follows it.
        if (offer != null && committed >= 0) {
            val cased = want.applyTo(offer)
            forgetsCapital(want, cased)
            if (cased == offer) return
            // The span holds the word plus whatever followed it, up to 8 characters. With before
            // ending "hello, ", word "hello" and committed 7, sep is the last 2 characters, ", ",
            // and is written back after the recased word.
            val sep = before.subSequence(before.length - committed + offer.length, before.length)
            ime.ich.replaceBeforeCursor(committed, cased + sep)
            ime.expectAfter(committed, cased.length + sep.length, settled = true)
            ime.lastCommit.onReplaced(cased)
            ime.updateAutoShift()
            return
        }

        // Otherwise the letters right before the caret.
        val token = trailingLetterRun(ime.ich.textBeforeCursor(41) ?: "")
        if (token.isEmpty()) return
        val cased = want.applyTo(token)
        forgetsCapital(want, cased)
        if (cased == token) return
        ime.ich.replaceBeforeCursor(token.length, cased)
        ime.expectAfter(token.length, cased.length, settled = true)
        ime.updateAutoShift()
    }

    /**
     * Lowercasing a word drops its learned capitalisation.
     */
    private fun forgetsCapital(
        want: WordCase,
        word: String,
    ) {
        if (want == WordCase.LOWER) ime.learner.forgetCase(word)
    }

    /**
     * A shift tap on a selection, or on the word the caret sits inside: steps it to the next case.
     *
     * True means the tap was claimed.
     */
    fun recaseOnShiftTap(): Boolean {
        if (ime.selectionLength() != 0) {
            val text = ime.ich.selectedText()?.toString()?.takeIf { it.isNotEmpty() }
            if (text != null) return recaseSelection(WordCase.nextOnTap(text))
        }
        // Not claimed, so the tap is left to other handling.
        if (ime.wordState.tentativeLength != 0) return false // there is a word in hand: the scope is that
        // The next case is picked from the whole word, both halves around the caret.
        val before = ime.ich.textBeforeCursor(41) ?: return false
        val after = ime.ich.textAfterCursor(41) ?: return false
        if (!cursorInsideWord(before, after)) return false
        val around = wordAroundCursor(before, after, 40) ?: return false
        return recaseAroundCursor(WordCase.nextOnTap(around.head + around.tail))
    }

    /**
     * Recases the selected text in place. A selection longer than [SELECTION_RECASE_MAX_CHARS] is
     * refused, yet still claimed.
     */
    private fun recaseSelection(want: WordCase): Boolean {
        val selected = ime.ich.selectedText() ?: return false
        val text = selected.toString()
        if (text.isEmpty()) return false
        if (text.length > SELECTION_RECASE_MAX_CHARS) {
            DecodeTrace.log { "  recase selection refused len=${text.length}" }
            // Claimed so callers stop here rather than recasing a word instead.
            return true
        }
        val cased = want.applyToText(text)
        DecodeTrace.log { "  recase selection to=$want len=${text.length}" }
        if (cased == text) return true
        // With no live selection range the tap stays claimed, but nothing is written.
        val run = ime.ich.liveSelection() ?: return true
        val start = run.first
        ime.ich.replaceSelection(start, cased)
        ime.expectAt(start, start + cased.length)
        ime.forgetCommitMarks()
        return true
    }

    /**
     * Recases the word the caret sits inside. True once the caret is inside a word, whether or not
     * anything was rewritten.
     */
    private fun recaseAroundCursor(want: WordCase): Boolean {
        val before = ime.ich.textBeforeCursor(41) ?: return false
        val after = ime.ich.textAfterCursor(41) ?: return false
        if (!cursorInsideWord(before, after)) return false
        // Text is selected but no selected text was returned. The tap is claimed without
        // rewriting.
        if (ime.selectionLength() > 0) return true
        val around = wordAroundCursor(before, after, 40)
        DecodeTrace.log {
            "  recase to=$want src=inside span=" +
                (around?.let { "${it.head.length}+${it.tail.length}" } ?: "refused")
        }
        // The word could not be delimited within the limit. It is claimed anyway, so no other
        // scope is tried.
        if (around == null) return true

        val (newHead, newTail) = want.applyAround(around.head, around.tail)
        forgetsCapital(want, newHead + newTail)
        if (newHead == around.head && newTail == around.tail) return true
        ime.ich.replaceAroundCursor(around.head.length, around.tail.length, newHead, newTail)
        // The caret stays between the new head and tail.
        ime.expectAfter(around.head.length, newHead.length, settled = true)
        ime.updateAutoShift()
        return true
    }

    private companion object {
        /** The longest selection a recase rewrites. */
        const val SELECTION_RECASE_MAX_CHARS = 5_000
    }
}
