/*
 * Writes an automatic space after a finished word and lets later input take it back.
 * armForTappedWord and armForSwipedWord decide whether the word deserves a space and call
 * schedule, which posts the timer on the main handler. When the timer fires it finalizes the
 * pending word, commits a space and starts a retract clock. Within a time window,
 * retractBeforeLetter and retractBeforeApostrophe can delete that space again, and eatBefore and
 * eatSpaceless drop it before text that takes no space. The inserted and fromTaps flags describe
 * the last written space, and each removal path clears them. A separate stale timer closes or
 * abandons an idle word buffer.
 */
package com.talrotix.keyboard.ime

import android.os.SystemClock
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.keys.StandaloneLetters

/**
 * The autospace timer and the space it wrote. The space can be taken back or eaten again
 * by what is typed next.
 */
internal class Autospace(
    private val ime: TalrotixIME,
) {

    /**
     * Set when the timer commits a space. Cleared by retract, eatBefore, eatSpaceless and forget.
     */
    var inserted = false
    /**
     * Cleared together with inserted by eatBefore and forget, but left alone by retract and
     * eatSpaceless.
     */
    var afterMark = false
    /**
     * Records whether the tapped-word rule rather than the swiped-word rule produced the space.
     * The shift clock, the retract refusal and ownsSpace all depend on it.
     */
    var fromTaps = false
    /**
     * True from schedule until the timer runs or cancel removes it. This lets cancel skip
     * removeCallbacks and lets cancelAtKeyDown see that a timer was live.
     */
    private var pending = false
    private val timer = Runnable {
        pending = false
        ime.suggestionBar?.clearAutospaceTimer()
        val composer = ime.composer
        val swipeToken = composer?.hasSwipeToken() == true
        // Reads tentativeLength + 1 characters and drops the tentative word, leaving only the
        // character before it, or "" when there is none. Example: with "a cat" and tentativeLength
        // 3, it reads " cat" and keeps " ".
        val preceding = ime.ich.textBeforeCursor(ime.wordState.tentativeLength + 1)
            ?.dropLast(ime.wordState.tentativeLength) ?: ""
        // The tapped and swiped rules are both evaluated, and either one is enough to write the
        // space.
        val wantTapped = autospacesTappedWord(
            ime.config.autospaceTappedWords,
            swipeToken,
            ime.wordState.lastLiteral,
            ime.residents.predictor?.isWord(ime.wordState.lastLiteral) == true,
            standaloneLetter(ime.wordState.lastLiteral),
            ime.editorState.addressField,
            joinsPrecedingToken(preceding),
            joinedTokenIsWord(),
            joinedByApostrophe(preceding),
            ime.wordState.seededWithoutTokens,
        )
        val wantSwiped = autospacesSwipedWord(
            swipeToken,
            ime.editorState.addressField,
            ime.wordState.seededWithoutTokens,
        )
        DecodeTrace.log {
            "  autospace wake lit=${ime.wordState.lastLiteral} pending=${composer?.hasPendingWord}" +
                " taps=$wantTapped swipes=$wantSwiped"
        }
        if (composer != null && composer.hasPendingWord &&
            (wantSwiped || wantTapped)) {
            // Up to two following characters are read only when tidySpaces is on. Otherwise null
            // is passed to autospaceWanted.
            val nextNoSpace = if (ime.config.tidySpaces) {
                ime.ich.textAfterCursor(2)
            } else null
            if (!autospaceWanted(
                    ime.config.tidySpaces,
                    nextNoSpace,
                    ime.config.noSpaceBefore)) {
                // No space wanted here, but the pending word is still settled.
                if (ime.commit.finalizePendingWord()) {
                    DecodeTrace.log { "  autospace held before=${nextNoSpace?.firstOrNull()?.code}" }
                    ime.updateAutoShift()
                    ime.barContents.refreshPredictions()
                }
                return@Runnable
            }
            // Taken before the pending word is finalized.
            val branches = ime.gestureUndo.snapshot()
            // The composer tokens are captured alongside the branches so the undo entry can
            // restore the word as it was typed.
            val tokens = composer.tokensSnapshot()
            if (ime.commit.finalizePendingWord()) {
                // The space is marked at the expected cursor before it is committed, so the mark
                // sits where the space begins.
                ime.commitMarks.spaceAt(ime.cursorExpected())
                ime.commitTracked(" ")
                inserted = true
                fromTaps = wantTapped
                // Starts the retract clock that retractBefore measures against. Resetting shiftAt
                // lets the first shift after this space be recorded.
                writtenAt = SystemClock.uptimeMillis()
                shiftAt = -1L
                val word = ime.lastCommit.retypeWord
                // An undo entry is kept only if backspaceUndo is on, a retype word exists and the
                // branch snapshot is non-empty. Its cursor is the position after the space.
                if (ime.config.backspaceUndo && word != null && branches.isNotEmpty()) {
                    ime.gestureUndo.keep(GestureUndo.Committed(
                        word,
                        ime.cursorExpected(),
                        tokens,
                        branches,
                    ))
                }
                DecodeTrace.log { "  autospace fire" }
                ime.updateAutoShift()
                ime.barContents.refreshPredictions()
            }
        }
    }
    private var writtenAt = 0L
    /**
     * -1 means no shift press has been recorded since the last space was written.
     */
    private var shiftAt = -1L

    /**
     * Returns the recorded shift time and resets it to -1, so each press is handed out once.
     */
    fun takeShiftAt(): Long {
        val t = shiftAt
        shiftAt = -1L
        return t
    }

    /**
     * Returns false when there is no predictor or the base is empty. Otherwise it asks whether
     * base plus the next letter can still grow into a word.
     */
    private fun fuseIsLivePrefix(base: String, next: Char): Boolean {
        val predictor = ime.residents.predictor ?: return false
        if (base.isEmpty()) return false
        if (predictor.isLivePrefix(base + next)) return true
        // Also try the part after the last apostrophe on its own.
        val tail = tailAfterLastApostrophe(base)
        return tail.isNotEmpty() && predictor.isLivePrefix(tail + next)
    }

    /**
     * True only for a one-character literal that counts as a standalone word in the current
     * language.
     */
    private fun standaloneLetter(literal: String): Boolean =
        literal.length == 1 &&
            StandaloneLetters.isWord(literal[0], ime.config.language)

    /**
     * Checks up to 80 characters before the cursor. It returns false when there is no predictor,
     * no text, or the joined token is empty.
     */
    private fun joinedTokenIsWord(): Boolean {
        val predictor = ime.residents.predictor ?: return false
        val before = ime.ich.textBeforeCursor(80) ?: return false
        val joined = joinedTokenForAutospace(before)
        return joined.isNotEmpty() && predictor.isWord(joined)
    }

    /**
     * While shift is held, the shifted letter is checked against learned camel-case forms.
     * Otherwise the plain live-prefix test decides whether the space may go.
     */
    fun retractBeforeLetter(letter: Char, tStart: Long, shiftPressAt: Long) {
        retractBefore(tStart, shiftPressAt) { base, shiftHeld ->
            if (shiftHeld) learnedCamelPrefix(base, ime.shift.apply(letter), learnedDisplays())
            else fuseIsLivePrefix(base, letter)
        }
    }

    fun retractBeforeApostrophe(tStart: Long) {
        // Passing -1 means shift is never treated as held for an apostrophe.
        retractBefore(tStart, -1L) { base, _ -> ime.joinsAtApostrophe(base) }
    }

    // Takes the autospace back unless a refusal reason applies; a kept tapped-word space is traced.
    private fun retractBefore(tStart: Long, shiftPressAt: Long, rescue: (String, Boolean) -> Boolean) {
        val before = ime.ich.textBeforeCursor(42) ?: ""
        // The word just before the autospace is taken from at most 42 characters of context.
        val base = wordBeforeAutospace(before)
        val shiftHeld = shiftPressAt >= 0
        // retractClockMs combines the current time, writtenAt and the shift press time, so a shift
        // press can stop the clock early.
        val elapsedMs = retractClockMs(SystemClock.uptimeMillis(), writtenAt, shiftPressAt)
        val window = if (shiftHeld) {
            // When shift is held, the window is derived from the configured retract time by
            // shiftRetractMs.
            shiftRetractMs(ime.config.autospaceRetractMs)
        } else {
            ime.config.autospaceRetractMs
        }
        val rescued = rescue(base, shiftHeld)
        val heldFor = ime.engine.swipeHeldSince(tStart)
        val why = retractRefusal(
            fromTaps && inserted,
            ime.wordState.tentativeLength,
            elapsedMs,
            window,
            rescued,
            heldFor,
            shiftHeld,
        )
        // A null refusal reason means nothing blocks the retract, so the space is deleted and the
        // word reopened.
        if (why == null) retract(tStart)
        else {
            // Only a tapped space with no tentative word is traced when it is kept.
            if (fromTaps && inserted && ime.wordState.tentativeLength == 0)
                DecodeTrace.log {
                    buildString {
                        append("  autospace keep why=$why")
                        append(" elapsed=$elapsedMs window=$window prefix=$rescued")
                        append(" held=$heldFor shift=$shiftHeld")
                    }
                }
        }
    }
    /**
     * Collects the display form of every learned case across all languages resident with the
     * current language.
     */
    private fun learnedDisplays(): List<String> = buildList {
        for (lang in ime.residents.languages(ime.config.language)) {
            addAll(ime.casesFor(lang).values.map { it.display })
        }
    }

    fun armForTappedWord(literal: String) {
        // Uses the same context as the timer, but passes false for the swipe token because this is
        // a tapped word.
        val preceding = ime.ich.textBeforeCursor(ime.wordState.tentativeLength + 1)
            ?.dropLast(ime.wordState.tentativeLength) ?: ""
        val tapsWord = autospacesTappedWord(
            ime.config.autospaceTappedWords,
            false,
            literal,
            ime.residents.predictor?.isWord(literal) == true,
            standaloneLetter(literal),
            ime.editorState.addressField,
            joinsPrecedingToken(preceding),
            joinedTokenIsWord(),
            joinedByApostrophe(preceding),
            ime.wordState.seededWithoutTokens,
        )
        // No timer is armed while any pointer is still down.
        if (tapsWord && !ime.engine.hasActivePointers()) schedule()
    }

    fun armForSwipedWord() {
        if (!ime.engine.hasActivePointers() &&
            autospacesSwipedWord(
                true,
                ime.editorState.addressField,
                ime.wordState.seededWithoutTokens,
            )) schedule()
    }

    private fun schedule() {
        // When autospace is off, in private mode, or when words end on space, this only logs and
        // returns, so an earlier pending timer is left as it is.
        if (!ime.config.autospace || ime.editorState.privateMode ||
            ime.config.wordEndsOnSpace) {
            DecodeTrace.log {
                "  autospace off autospace=${ime.config.autospace}" +
                    " wordEnds=${ime.config.wordEndsOnSpace} private=${ime.editorState.privateMode}"
            }
            return
        }
        // cancel also stops the stale timeout and clears the bar's timer before the new timer is
        // armed.
        cancel()
        pending = true
        val swipePending = ime.composer?.hasSwipeToken() == true
        // A swipe token uses the general delay, a one-character literal uses the single-letter
        // delay, and any other tap uses the tap delay.
        val delayMs = if (swipePending) {
            ime.config.autospaceDelayMs
        } else if (ime.wordState.lastLiteral.length == 1) {
            ime.config.autospaceSingleLetterDelayMs
        } else {
            ime.config.autospaceTapDelayMs
        }
        val kind = if (swipePending) "swipe" else if (ime.wordState.lastLiteral.length == 1 ) "letter" else "tap"
        val now = SystemClock.uptimeMillis()
        // lastTokenEnd is -1 when there is no composer.
        val waitMs = autospaceWait(delayMs, ime.composer?.lastTokenEnd ?: -1L, now)
        DecodeTrace.log { "  autospace arm kind=$kind delay=$delayMs wait=$waitMs lit=${ime.wordState.lastLiteral}" }
        ime.mainHandler.postDelayed(timer, waitMs)
        if (ime.config.autospaceTimer) {
            // The bar's start time is moved back so the full delay is shown. Example: with delay
            // 400 and wait 250, the start is drawn 150 ms in the past.
            ime.suggestionBar?.showAutospaceTimer(
                now - (delayMs - waitMs), delayMs)
        }
    }

    fun stopRetractClockAtShift() {
        // Only a tapped space that is still in place reacts to shift.
        if (inserted && fromTaps) {
            val now = SystemClock.uptimeMillis()
            DecodeTrace.log { "  autospace clock src=shift elapsed=${now - writtenAt} first=${shiftAt < 0}" }
            // Only the first shift press stops the retract clock.
            if (shiftAt < 0) shiftAt = now
        }
    }

    private var cutAtKeyDown = false

    fun cancelAtKeyDown() {
        // Remember whether a pending swipe timer would have written its space.
        cutAtKeyDown = pending && swipeWouldSpace()
        cancel()
    }

    // Whether the space belongs to the autospace: one written after a swiped word,
    // or one whose timer a key press cut short.
    fun ownsSpace(): Boolean {
        // Reading also clears cutAtKeyDown, so a second call reports only the swiped-space case.
        val owns = (inserted && !fromTaps) || cutAtKeyDown
        cutAtKeyDown = false
        return owns
    }

    private fun swipeWouldSpace(): Boolean {
        val composer = ime.composer ?: return false
        return composer.hasPendingWord && autospacesSwipedWord(
            composer.hasSwipeToken(),
            ime.editorState.addressField,
            ime.wordState.seededWithoutTokens,
        )
    }

    /**
     * The bar timer is cleared even when no autospace timer was pending.
     */
    fun cancel() {
        cancelStaleTimeout()
        if (pending) {
            ime.mainHandler.removeCallbacks(timer)
            pending = false
        }
        ime.suggestionBar?.clearAutospaceTimer()
    }

    // Removes the autospace before punctuation that hugs the previous word.
    fun eatBefore(text: String) {
        // Acts only on a space this class wrote, and only when the text hugs the previous word
        // under noSpaceBefore.
        if (!inserted || !hugsPreviousWord(text, ime.config.noSpaceBefore)) return
        val before = ime.ich.textBeforeCursor(1)
        // Nothing is deleted unless the character before the cursor really is a space.
        if (before?.toString() != " ") return
        ime.ich.deleteBeforeCursor(1)
        ime.expectAfter(1, 0)
        inserted = false
        fromTaps = false
        afterMark = false
        ime.commitMarks.unspaceAt(ime.cursorExpected())
        DecodeTrace.log { "  autospace eat punct=${text}" }
    }

    // Deletes the space before the cursor and reopens the word under it.
    fun retract(beforeTime: Long) {
        val before = ime.ich.textBeforeCursor(1)
        // Unlike the eat methods, this does not check inserted; any space right before the cursor
        // is removed.
        if (before?.toString() != " ") return
        ime.ich.deleteBeforeCursor(1)
        ime.expectAfter(1, 0)
        inserted = false
        fromTaps = false
        DecodeTrace.log { "  autospace retract" }
        // The word under the cursor is reloaded, with beforeTime passed through as its time.
        ime.reopen.reloadWordUnderCursor(beforeTime)
    }

    /**
     * Clears the flags without touching the text.
     */
    fun forget() {
        inserted = false
        fromTaps = false
        afterMark = false
    }

    // Removes the autospace before text that takes no space.
    fun eatSpaceless() {
        // Unlike eatBefore, this leaves afterMark unchanged.
        if (!inserted) return
        val before = ime.ich.textBeforeCursor(1)
        if (before?.toString() != " ") return
        ime.ich.deleteBeforeCursor(1)
        ime.expectAfter(1, 0)
        inserted = false
        fromTaps = false
        ime.commitMarks.unspaceAt(ime.cursorExpected())
        DecodeTrace.log { "  autospace eat spaceless" }
    }

    fun scheduleStaleTimeout() {
        // This timer ignores config.autospace. Only private mode or words ending on space skip it.
        if (!ime.editorState.privateMode && !ime.config.wordEndsOnSpace) {
            cancelStaleTimeout()
            stalePending = true
            ime.mainHandler.postDelayed(
                staleBufferRunnable,
                staleTimeoutMs(ime.config.autospaceDelayMs),
            )
        }
    }

    private fun cancelStaleTimeout() {
        if (stalePending) {
            ime.mainHandler.removeCallbacks(staleBufferRunnable)
            stalePending = false
        }
    }

    private val staleBufferRunnable = Runnable {
        stalePending = false
        // With candidates present, the buffer is closed but the bar is kept. With none, the word
        // is abandoned.
        if (ime.wordState.lastCandidates.isNotEmpty()) {
            ime.commit.closeBufferKeepBar()
        } else {
            ime.commit.abandonWord()
        }
    }
    private var stalePending = false
}
