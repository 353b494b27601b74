package com.talrotix.keyboard.ime

import android.os.SystemClock
import android.view.KeyEvent
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.WordComposer
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.keys.DeleteSpan
import com.talrotix.keyboard.keys.ShiftState

/**
 * Backspace: single taps, gesture and autocorrect undos, and staged slide deletes.
 */
internal class Backspace(private val ime: TalrotixIME) {

    /** The most recent autocorrect, undoable with one backspace. */
    var autocorrectUndo: AutocorrectUndo? = null

    /**
     * The committed word the last traced backspace deleted into; null when
     * the delete did not reach into it.
     */
    var target: String? = null

    /**
     * Text the stage will delete, shown in the preview and compared with the live selection at
     * commit.
     */
    private var stagedDeletion = ""

    /** Length of the currently staged deletion; 0 when nothing is staged. */
    private var stagedDeletionLength = 0

    /** Live anchor/cursor when the first gesture step staged the run. */
    private var stageAnchor = -1
    /**
     * Selection length, text before the cursor, and selected text, all snapshotted at the first
     * stage step.
     */
    private var stageSelected = 0
    private var stageBefore = ""
    private var stageSelectedText = ""

    /**
     * Backspace un-does the last swipe before touching text: it puts the
     * word back to the state before that swipe, restoring the shift state it
     * had going in. Undoes only while the token stack still holds more tokens
     * than the saved state.
     */
    private fun undoLastGesture(): Boolean {
        val comp = ime.composer ?: return false
        val state = ime.gestureUndo.pop() ?: return false
        // A saved state with as many tokens as the composer, or more, cannot be an earlier step of
        // this word, so the whole stack is dropped rather than just this entry.
        if (state.tokens >= comp.tokenCount) {
            ime.gestureUndo.clear() // stale stack — drop it and let normal backspace run
            return false
        }
        // A held line list, when present, collects the trace line instead of sending it straight
        // to the sink.
        DecodeTrace.log { "  backspace undo tokens=${comp.tokenCount}->${state.tokens} text=${state.text}" }
        backToGesture(comp, state, null)
        return true
    }

    /**
     * After a gesture committed on its own space, the next backspace takes
     * the word back instead of deleting a character.
     */
    private fun undoSpacedGesture(): Boolean {
        val comp = ime.composer ?: return false
        val committed = ime.gestureUndo.takeCommitted() ?: return false
        // Field check: the committed word and its space must still sit
        // before the cursor where we left them.
        val before = ime.ich.textBeforeCursor(committed.word.length + 1) ?: return false
        // Checked before any edit, so a field that changed leaves everything untouched.
        if (!committedStillThere(before, ime.cursorExpected(), committed)) return false

        val state = committed.states.last()
        // The typed space goes away first, tracked as one of our deletes so
        // the cursor watch doesn't read it as a foreign edit.
        ime.ich.deleteBeforeCursor(1)
        // The one-char delete is recorded as expected so the cursor watch doesn't treat it as an
        // outside edit.
        ime.expectAfter(1, 0)
        ime.autospace.forget()
        // This commit's own learning goes back with it.
        ime.commitMarks.newest?.let { commit ->
            val at = ime.cursorExpected()
            // The newest mark is taken back only if it ends at the cursor once the space is gone
            // and holds the same word, lowercased.
            if (commit.end == at && commit.word == committed.word.lowercase()) {
                commit.lesson?.let { ime.learner.takeBack(it) }
                ime.commitMarks.drop(commit)
            }
        }
        comp.reopenLastCommit(committed.word)
        ime.barContents.recentWords.dropNewest()
        ime.barContents.clearCorrection()
        ime.wordState.apply { tentativeLength = committed.word.length; tentativeWord = committed.word }
        DecodeTrace.log {
            "  backspace undo tokens=${committed.tokens.size}->${state.tokens} " +
                "text=${state.text} space=true"
        }
        // Hand back the other states of the chain, so the next backspace
        // un-does the swipe before it too.
        ime.gestureUndo.restore(committed.states.dropLast(1))
        backToGesture(comp, state, committed.tokens)
        return true
    }

    /**
     * Put a gesture back to a saved undo state so it can be extended or
     * un-done further. [kept] is the full token stack when it is still
     * cached: the composer is re-seeded from it instead of truncated.
     */
    private fun backToGesture(comp: WordComposer, state: GestureUndo.State, kept: List<InputToken>?) {
        ime.replaceTentative(state.text)
        if (state.tokens == 0) {
            ime.commit.abandonWord()
        } else {
            ime.wordState.wordShift = state.wordShift
            ime.wordState.caseChosen = false
            ime.wordState.swipeDecodeEmpty = state.emptyDecode
            ime.wordState.seededWithoutTokens = true
            // The gesture's candidates died at commit.
            ime.wordState.lastCandidates = emptyList(); ime.wordState.lastTentative = null; ime.wordState.lastLiteral = ""
            ime.suggestionBar?.clearSuggestions()
            // A cached stack re-seeds the composer exactly; without one the composer is cut back
            // to the saved token count.
            if (kept == null) comp.truncate(state.tokens) else comp.seed(kept.take(state.tokens))
            ime.barContents.updateBarWordPending()
        }
        // Shift is re-applied only from NONE, so any other current shift state is left as it is.
        if (state.shift == ShiftState.State.SHIFT && ime.shift.state == ShiftState.State.NONE) {
            ime.shift.autoShift(true)
            ime.keyboardView?.setShiftUppercase(ime.shift.isShifted)
        }
    }

    /**
     * Backspace directly after an autocorrect restores the typed word and
     * un-learns the substitution. The span to replace is checked against the
     * live text first.
     */
    private fun undoAutocorrect(): Boolean {
        val undo = autocorrectUndo ?: return false
        // The undo is one-shot: it is cleared before any check, so a backspace that fails a check
        // below still uses it up and falls through to a normal delete.
        autocorrectUndo = null
        if (ime.selectionLength() != 0) return false // replacing a selection, not undoing
        // Distance from the end of the correction to the expected cursor; autocorrectUndoSpan
        // checks the live text against it and returns a negative length when the correction no
        // longer matches.
        val typedAfter = ime.cursorExpected() - undo.end
        val before = ime.ich.textBeforeCursor(undo.corrected.length + 1) ?: return false
        val corrLen = autocorrectUndoSpan(before, undo.corrected, typedAfter)
        if (corrLen < 0) return false
        ime.commit.abandonWord()
        ime.ich.replaceBeforeCursor(corrLen, undo.typed)
        ime.expectAfter(corrLen, undo.typed.length)
        ime.autospace.inserted = false
        // The correction is no longer on the field.
        ime.forgetCommitMarks()
        ime.learner.unlearnWord(undo.corrected)
        // Only for a correction that changed nothing but letter case.
        if (undo.corrected != undo.typed && undo.corrected.equals(undo.typed, ignoreCase = true)) {
            ime.learner.voteCase(undo.typed, ime.languageOf(undo.typed),
                CaseVote(-1, null))
        }
        DecodeTrace.log { "  autocorrect undo word=${undo.corrected} typed=${undo.typed}" }
        ime.updateAutoShift()
        return true
    }

    /**
     * Records whether a backspace reached into the just-committed [word]
     * and traces how much of it is left.
     */
    private fun traceInto(word: String, src: String) {
        val before = ime.ich.textBeforeCursor(word.length + 8) ?: ""
        val left = backspaceLeft(before, word, 8)
        // No target when the word can't be found in the text or nothing of it is left.
        target = if (left == null || left == 0) null else word
        if (left != null && left >= 0) {
            DecodeTrace.log { "  backspace into commit word=$word left=$left src=$src" }
        }
    }

    /**
     * A held slide across the backspace key: stages [units] deletion steps of
     * [granularity] and previews them without deleting yet. Any pending word
     * is abandoned first; zero or fewer units cancel the stage.
     */
    fun stage(units: Int, granularity: DeleteSpan.Granularity) {
        // Zero or fewer units cancel the stage and put the cursor back, but only when something is
        // staged.
        if (units <= 0) {
            if (stagedDeletionLength > 0) clearStaged(restoreCursor = true)
            return
        }
        ime.autospace.cancel()
        ime.views.vibrateForKeyPress()
        val comp = ime.composer
        if ((comp?.hasPendingWord == true) || ime.wordState.tentativeLength > 0) ime.commit.abandonWord()
        // Later steps reuse this snapshot, so each preview is worked out from the text as it was
        // at the first step, not from the field the stage has since selected.
        if (stagedDeletionLength == 0) {
            // First step: record the live selection and the text before it.
            val live = ime.ich.liveSelection()
            stageAnchor = live?.let { it.second } ?: -1
            val selected = live?.let { it.second - it.first }
                ?: ime.selectionLength()
            stageSelected = selected
            // At most STAGE_FETCH_CHARS chars; a stage can't reach further back than this before
            // the selection.
            stageBefore = ime.ich.textBeforeCursor(STAGE_FETCH_CHARS)?.toString() ?: ""
            // A selection whose text can't be read back counts as placeholder
            // characters of the same length.
            stageSelectedText = if (selected > 0) {
                // A selected-text read whose length differs from the selection is replaced by
                // placeholders of that length.
                ime.ich.selectedText()?.toString()?.takeIf { it.length == selected } ?: UNREADABLE.repeat(selected)
            } else ""
        }
        val staged = DeleteSpan.staged(stageSelected, stageBefore, units, granularity)
        stagedDeletionLength = staged
        // Text the stage will delete: the staged part before the selection
        // plus the selection itself.
        val newLength = (staged - stageSelected).coerceIn(0, stageBefore.length)
        stagedDeletion = stageBefore.substring(stageBefore.length - newLength) + stageSelectedText
        // Select the staged span back from the anchor so the field shows it.
        if (stageAnchor >= staged && staged > 0) {
            ime.ich.setSelection(stageAnchor - staged, stageAnchor)
            ime.expectAt(stageAnchor - staged, stageAnchor)
        }
        ime.keyboardView?.setDeletePreview(
            if (staged > 0) (if (ime.editorState.privateMode) "•".repeat(staged.coerceAtMost(24)) else stagedDeletion) else null,
        )
    }

    /** Tear down the staged-delete visual state (and optionally the cursor). */
    private fun clearStaged(restoreCursor: Boolean) {
        if (restoreCursor && stageAnchor >= 0) {
            ime.ich.setSelection(stageAnchor, stageAnchor)
            ime.expectAt(stageAnchor)
        }
        stagedDeletion = ""; stagedDeletionLength = 0; stageAnchor = -1
        stageSelected = 0; stageBefore = ""; stageSelectedText = ""
        ime.keyboardView?.setDeletePreview(null)
    }

    /**
     * Commit the staged deletion span. When the stage selected its span, the
     * live selection must still match what was staged; otherwise the cursor
     * goes back to the anchor and nothing is deleted.
     */
    fun commitStaged() {
        val span = stagedDeletionLength
        // Read the stage before clearStaged resets every field to its empty value.
        val expectedAnchor = stageAnchor
        val staged = stagedDeletion
        val selected = stageSelected
        // A selection that couldn't be read was staged as placeholder characters.
        val unreadable = selected > 0 && stageSelectedText.startsWith(UNREADABLE)
        clearStaged(restoreCursor = false)
        if (span <= 0) return
        val consumedAutospace = ime.autospace.inserted && staged.endsWith(" ")
        val cursorWord = if (DecodeTrace.enabled) ime.lastCommit.retypeWord ?: target else null
        if (expectedAnchor >= span) {
            val live = ime.ich.selectedText()?.toString()
            // The field changed since staging: the cursor collapses back to the anchor and nothing
            // is deleted.
            if (!stagedStillSelected(live, staged, if (unreadable) selected else 0)) {
                ime.ich.setSelection(expectedAnchor, expectedAnchor)
                ime.expectAt(expectedAnchor)
                DecodeTrace.log { "  backspace stage stale span=$span live=${live?.length} collapsed=$expectedAnchor" }
                return
            }
            ime.ich.deleteLiveSelection()
            ime.selectionLedger.expectAny(SystemClock.uptimeMillis())
            ime.forgetCommitMarks()
        } else {
            ime.ich.deleteBeforeCursor(span)
            ime.expectAfter(span, 0)
        }
        cursorWord?.let { traceInto(it, "slide") }
        ime.commit.abandonWord()
        // The staged delete took the autospace with it.
        if (consumedAutospace) {
            ime.autospace.forget()
            DecodeTrace.log { "  autospace refuse src=slide" }
        }
        ime.updateAutoShift()
    }

    /**
     * How much one tap deletes: with tidy spaces on, a run of spaces the
     * tidy rule collapses at once; otherwise one grapheme, at least one char.
     */
    private fun tapSpan(before: CharSequence): Int {
        if (ime.config.tidySpaces) {
            val span = backspaceSpan(before)
            if (span > 1) return span
        }
        // At least one char is deleted, even when the text before the cursor is empty.
        return DeleteSpan.grapheme(before).coerceAtLeast(1)
    }

    /**
     * A backspace key press. Tries the undos first (autocorrect, last swipe,
     * spaced swipe), then deletes the selection or the tap span before the
     * cursor.
     */
    fun onKey(tap: Boolean = false) {
        // A pending Ctrl combination takes this key press in place of a delete.
        if (ime.commands.consumeCtrl("backspace")) return
        ime.autospace.cancel()
        if (undoAutocorrect()) return
        // The && order matters: the undo runs only when the policy allows it for this key press.
        if (undoesGesture(tap, ime.config.backspaceUndo, ime.wordState.tentativeLength,
                ime.selectionLength(), ime.gestureUndo.size) && undoLastGesture()) return
        if (undoesSpacedGesture(tap, ime.config.backspaceUndo, ime.wordState.tentativeLength,
                ime.selectionLength(), ime.gestureUndo.committed != null) && undoSpacedGesture()) return
        val cachedWord = (if (DecodeTrace.enabled) ime.lastCommit.retypeWord ?: target else null)
        // A pending autospace right before the cursor goes away with this delete.
        val consumedAutospace = ime.autospace.inserted &&
            ime.ich.textBeforeCursor(1)?.toString() == " "
        // One before-cursor read serves the span and tracing decisions; it is
        // only needed when nothing is selected.
        val selected = ime.selectionLength()
        // Reads at most TAP_READ_CHARS chars, which bounds what one tap can delete.
        val before: CharSequence = if (selected == 0) ime.ich.textBeforeCursor(TAP_READ_CHARS) ?: "" else ""
        // With a selection, head is 1 and before is empty, so removed stays empty and head feeds
        // only the tracing below.
        val head = if (selected != 0) 1 else tapSpan(before)
        val removed = before.takeLast(head)
        if (selected > 0) {
            val deleted = ime.ich.deleteLiveSelection()
            // A stale handle may return without changing the field; one real
            // Delete key removes the selection instead.
            if (deleted == 0) ime.ich.sendKey(KeyEvent.KEYCODE_DEL, 0)
            DecodeTrace.log { "  selection delete cached=$selected live=$deleted" }
            ime.selectionLedger.expectAny(SystemClock.uptimeMillis())
            ime.forgetCommitMarks()
        } else {
            ime.ich.deleteBeforeCursor(head)
            ime.expectAfter(head, 0)
        }
        if (head > 1) {
            DecodeTrace.log {
                if (removed.isBlank()) "  backspace collapsed spaces=${head + 1}"
                else "  backspace whole char=$head"
            }
        }
        cachedWord?.let { traceInto(it, "key") }
        ime.commit.abandonWord()
        // Autospace is refused only when no text was selected.
        if (consumedAutospace && selected == 0) {
            ime.autospace.forget()
            DecodeTrace.log { "  autospace refuse src=backspace" }
        }
        // With a selection there is no commit in progress.
        ime.reopen.reloadWordUnderCursor(reopens = selected == 0)
        // Shift may have just become due (word emptied, sentence boundary).
        ime.updateAutoShift()
    }

    private companion object {
        const val STAGE_FETCH_CHARS = 256
        const val TAP_READ_CHARS = 32
        const val UNREADABLE = "\u00b7"
    }
}
