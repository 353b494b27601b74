package com.talrotix.keyboard.ime

import android.os.SystemClock
import com.talrotix.keyboard.engine.DecodeTrace

/** Bringing the word under the cursor back up, and offering an already-written word for editing. */
internal class WordReopen(private val ime: TalrotixIME) {

    /** True when [lower] is a word, ignoring case, in any resident language. */
    private fun isResidentWord(lower: String): Boolean {
        for (lang in ime.residentLanguages()) {
            val predictor = ime.predictorFor(lang) ?: continue
            if (predictor.isWordIgnoringCase(lower)) return true
        }
        return false
    }

    /**
     * Pull the word the cursor sits right after back into the composer as
     * key taps, so the bar offers it for choosing again. Nothing happens in
     * private mode, in peck mode, or when a letter follows the cursor.
     * With [reopens], a live commit mark for the word restores its context
     * and, when armed, its lesson.
     */
    fun reloadWordUnderCursor(beforeTime: Long = SystemClock.uptimeMillis(), reopens: Boolean = true) {
        if (ime.editorState.privateMode) return
        if (ime.config.peckMode) return
        val composer = ime.composer ?: return
        val geometry = ime.currentGeometry ?: return
        // Only past the end of a word: a letter right after the cursor means
        // the cursor is inside a word.
        if (ime.ich.textAfterCursor(1)?.firstOrNull()?.isLetter() == true) return
        // Reads 41 characters, one past the 40-letter limit checked below, so a run that fills the
        // whole read and may be cut off at its start is dropped rather than reopened.
        val before = ime.ich.textBeforeCursor(41) ?: return
        // The split/re-join decision comes from the same resolvers that
        // [offerMidWord] uses.
        val word = reloadFragment(reloadRun(before), ::isResidentWord, ime::joinsAtApostrophe)
        if (word.isEmpty() || word.length > 40) return
        val anchors = tapAnchors(word, geometry, beforeTime) ?: return
        ime.wordState.wordShift = shiftOf(word)
        ime.wordState.caseChosen = false
        ime.wordState.tentativeLength = word.length
        ime.wordState.tentativeWord = word
        ime.wordState.reloadedWord = word
        ime.gestureUndo.clear()
        // The commit mark for the reopened span, if one is still live.
        val mark = if (reopens) ime.commitMarks.reopened(ime.cursorExpected() - word.length, word) else null
        if (mark != null) {
            // The context is recorded only when the composer accepted the reopen, while the lesson
            // below is set or cleared either way.
            if (composer.reopenLastCommit(mark.word)) ime.wordState.reopenedContext = mark.word
            ime.wordState.reopenedLesson = if (mark.lesson != null && armsLesson(mark, word)) mark.lesson else null
            DecodeTrace.log { "  reopen commit word=${mark.word} left=${word.length} armed=${ime.wordState.reopenedLesson != null}" }
        }
        ime.autospace.cancel()
        composer.seed(anchors)
        ime.wordState.seededWithoutTokens = true
        ime.barContents.updateBarWordPending()
    }

    /**
     * The cursor landed inside an already-written word: offer it on the bar
     * for editing. Returns false when the cursor is not inside a word, true
     * otherwise, even when nothing could be offered.
     */
    fun offerMidWord(): Boolean {
        val before = ime.ich.textBeforeCursor(41) ?: return false
        val after = ime.ich.textAfterCursor(41) ?: return false
        if (!cursorInsideWord(before, after)) return false
        // The cursor is inside a word, so true is returned as promised even though nothing is
        // offered.
        if (ime.editorState.privateMode || ime.config.peckMode) return true
        val composer = ime.composer ?: return true

        // The same word, found by the same two readers that
        // [reloadWordUnderCursor] uses.
        val geometry = ime.currentGeometry ?: return true
        val near = wordAroundCursor(before, after, 40) ?: return true
        val around = midWordPiece(near, ::isResidentWord, ime::joinsAtApostrophe) ?: return true
        val word = around.head + around.tail
        val anchors = tapAnchors(word, geometry, SystemClock.uptimeMillis()) ?: return true
        ime.wordState.wordShift = shiftOf(word)
        ime.wordState.caseChosen = false
        ime.wordState.midWordOffer = around
        // The word's own history entry, if the commit history has one there.
        ime.wordState.midWordHistory = ime.commitHistory.at(ime.selStart - around.head.length, word)
        ime.autospace.cancel()
        DecodeTrace.log { "  midword offer head=${around.head} tail=${around.tail} from=${if (ime.wordState.midWordHistory != null) "history" else "letters"}" }
        // Reset comes first so the context anchor and the seed below land in an emptied composer.
        composer.reset()
        ime.gestureUndo.clear()
        // Anchor the decode on the word before the offered one.
        wordBefore(before, around.head)?.let(composer::anchorContext)
        composer.seed(anchors)
        ime.wordState.seededWithoutTokens = true
        ime.barContents.updateBarWordPending()
        return true
    }

    /**
     * The user picked [word] for the mid-word [offer]. The word in the field
     * is replaced only while the field still reads the offer; a pick that
     * differs from the original word, ignoring case, is learned.
     */
    fun pickMidWord(offer: WordAround, word: String) {
        // A failed read counts as empty text, and the check below then decides whether the offer
        // still stands.
        val before = ime.ich.textBeforeCursor(41) ?: ""
        val after = ime.ich.textAfterCursor(41) ?: ""
        val old = offer.head + offer.tail
        val history = ime.wordState.midWordHistory
        ime.commit.abandonWord()
        if (!midWordStillThere(before, after, offer, ::isResidentWord, ime::joinsAtApostrophe)) {
            DecodeTrace.log { "  midword refused word=$word old=$old" }
            return
        }
        DecodeTrace.log { "  midword pick word=$word old=$old" }
        // Start of the original word, taken before the splice moves the caret.
        val wordStart = ime.cursorExpected() - offer.head.length
        val handled = ime.commitHistory.replaced(wordStart, old, word)
        if (!handled) {
            // no record was replaced — note the edit instead
            ime.commitHistory.onEdit(wordStart + old.length, old.length, word.length)
        }
        // The splice below rewrites text that live marks may cover, so they are dropped first.
        ime.forgetCommitMarks()
        // Replace the whole word around the cursor in one splice.
        ime.ich.replaceAroundCursor(offer.head.length, offer.tail.length, word, "")
        ime.expectAfter(offer.head.length, word.length, true)
        // The replacement becomes the context for the next word's decode.
        ime.composer?.anchorContext(word)
        // An unchanged pick teaches nothing.
        val changed = !word.equals(old, ignoreCase = true)
        if (changed) {
            // The offer's history names the word's language when it has one.
            val hit = history?.languages?.get(word.lowercase())
            // Without a history, or without an entry for the word in it, the language comes from
            // the word itself.
            val lang = hit ?: ime.languageOf(word)
            ime.learner.learnWord(word, lang = ime.filedLanguage(word, lang))
        }
        ime.updateAutoShift()
        ime.barContents.refreshPredictions()
    }
}
