package com.talrotix.keyboard.ime

import com.talrotix.keyboard.R
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.keys.AutoCapitalization
import com.talrotix.keyboard.settings.LanguageMode
import kotlin.math.roundToInt

/**
 * The commit path — turning the live word buffer into committed text,
 * and the correction strip that follows. Tap commits and bar picks meet
 * at [commitWordInternal].
 */
internal class CommitPath(private val ime: TalrotixIME) {

    companion object {
        /** How much text before the cursor a kept bar remembers and re-reads. */
        const val KEPT_BAR_TAIL_CHARS = 64
    }

    /** Typing speed (wpm), shown only when enabled. */
    private val typingSpeed = TypingSpeed()

    /** Stopwatch start of the word being finalized; -1 until one is seen. */
    private var wordStartMs: Long = -1L
    /** Stopwatch end: the last touch of the word; -1 until one is seen. */
    private var wordEndMs: Long = -1L

    private val speedHideRunnable = Runnable {
        ime.keyboardView?.setSpeedLabel(null)
    }

    /** Time bounds for the word under the fingers. */
    fun noteTouch(token: InputToken) {
        // The start is set on the first touch of a word only; the end moves with every touch.
        if (wordStartMs < 0) wordStartMs = token.tStart
        wordEndMs = token.tEnd
    }

    /**
     * Finalize the pending word. Returns whether a word was committed.
     */
    fun finalizePendingWord(): Boolean {
        // A mid-word offer means the pending word is not committed here; the buffer is dropped and
        // the method reports no commit.
        if (ime.wordState.midWordOffer != null) {
            abandonWord()
            return false
        }
        val composer = ime.composer
        if (composer == null) {
            abandonWord()
            return false
        }
        // With an empty buffer nothing is committed, but a kept bar would otherwise outlive its
        // word.
        if (!composer.hasPendingWord) {
            // Nothing pending: only a kept bar needs teardown
            if (ime.wordState.keptBar != null) abandonWord()
            return false
        }
        var word = ime.wordState.tentativeWord
        val predictor = ime.residents.predictor
        val confidence = ime.config.autocorrectConfidence
        // A reloaded word goes back exactly as it was written
        val reloadedHere = keepsAsWritten(
            ime.wordState.reloadedWord,
            ime.wordState.tentativeWord,
        )
        if (reloadedHere) {
            DecodeTrace.log { "  reloaded word kept as written" }
        }
        // Ask the policy whether this place may rewrite at all.
        val selectionLength = ime.selectionLength()
        val mayRewrite = commitMayRewrite(ime.editorState.addressField, selectionLength)
        if (!mayRewrite) {
            DecodeTrace.log { "  commit as written address=${ime.editorState.addressField} sel=$selectionLength" }
        }
        // Autocorrect: a confident fix applies as an undoable correction.
        if (predictor != null && !reloadedHere &&
            tapCommitMayCorrect(
                composer.hasSwipeToken(),
                ime.wordState.lastLiteral,
                ime.editorState.privateMode,
                ime.editorState.addressField,
                selectionLength,
            )
        ) {
            // A null confidence turns off both the fix and the learned-capital fallback, since the
            // else branch also needs it.
            val fixed = confidence?.let {
                predictor.tapAutocorrect(
                    ime.wordState.lastLiteral, ime.wordState.lastTentative,
                    it, ime.wordState.lastLiteralScore,
                )
            }
            if (fixed != null) {
                word = ime.displayWord(fixed.word)
                val replaced = ime.wordState.tentativeWord
                ime.replaceTentative(word)
                // The undo holds the replaced text, the new text and the expected cursor, so
                // backspace can restore the original spelling.
                ime.backspace.autocorrectUndo =
                    AutocorrectUndo(replaced, word, ime.cursorExpected())
            } else if (confidence != null && !ime.editorState.addressField) {
                // No correction: the learned capitalization of this
                // spelling may still apply, as an undoable correction.
                val lang = ime.languageOf(word)
                val tallies = ime.casesFor(lang)[word.lowercase()]
                val restored = learnedCapital(word, tallies, ime.wordState.caseChosen)
                if (restored != null) {
                    val replaced = ime.wordState.tentativeWord
                    ime.replaceTentative(restored)
                    ime.backspace.autocorrectUndo =
                        AutocorrectUndo(replaced, restored, ime.cursorExpected())
                    DecodeTrace.log { "  learned capital typed=$replaced -> $restored" }
                    word = restored
                }
            }
        }
        // A case the user chose stays, and fields that may not be
        // rewritten keep the word as typed; otherwise autocapitalize.
        val cased = if (ime.wordState.caseChosen || !mayRewrite) {
            word
        } else {
            AutoCapitalization.forWord(
                word, ime.config.language,
                ime.languageOf(word),
                ime.config.capitalizeI,
            )
        }
        // The editor is rewritten only when casing actually changed the word.
        if (cased != word) {
            ime.replaceTentative(cased)
            word = cased
        }
        commitWordInternal(word)
        // A swipe that decoded to nothing wrote nothing, so it is no commit.
        return word.isNotEmpty()
    }

    /**
     * The single commit body: records the committed [word] with its
     * alternatives, learns it, resets the word state and shows the
     * correction strip when it applies.
     */
    private fun commitWordInternal(word: String) {
        recordTypingSpeed(word)
        noteLanguageMomentum(word)

        // The committed word first, then the candidates as displayed.
        val selectionList = ArrayList<String>(11).apply {
            add(word)
            for (candidate in ime.wordState.lastCandidates) {
                val f = ime.displayWord(candidate.word)
                if (f !in this) add(f)
            }
        }
        var bare = if (ime.wordState.lastLiteral.isNotEmpty()) {
            val bareCase = ime.displayWord(ime.wordState.lastLiteral)
            if (bareCase !in selectionList) selectionList.add(bareCase)
            // Bare is kept only when the literal differs from the word by more than case. For
            // example, typed "Teh" committed as "the" keeps "Teh", while "THE" committed as "the"
            // gives null.
            bareCase.takeIf { !it.equals(word, ignoreCase = true) }
        } else null

        // Blocked spellings never reach the alternatives.
        if (ime.residents.blockedSpellings.isNotEmpty()) {
            // Index 0 is the committed word, so only the alternatives are filtered. A blocked word
            // the user actually committed stays.
            selectionList.subList(1, selectionList.size)
                .removeAll { it.lowercase() in ime.residents.blockedSpellings }
            if (bare?.lowercase() in ime.residents.blockedSpellings) bare = null
        }

        val wordLanguage = ime.languageOf(word)
        // This assumes the committed word ends exactly at the expected cursor. For example, cursor
        // 20 and "hello" give a start of 15.
        val wordStart = ime.cursorExpected() - word.length

        if (word.isNotEmpty()) {
            var offered = selectionList.drop(1)
            // The bare literal is moved to the front of the alternatives. The list holds no exact
            // duplicates, so minus removes its only copy.
            if (bare != null) offered = listOf(bare) + (offered - bare)
            ime.commitHistory.record(
                wordStart, word,
                offered,
                ime.wordState.candidateLanguages +
                    (bare?.lowercase()?.let { mapOf(it to wordLanguage) } ?: emptyMap()),
            )
        }

        val candidate = ime.wordState.lastCandidates.firstOrNull { it.word.equals(word, ignoreCase = true) }
        val decodedWord = candidate?.word
        val openHere = openTailDropped(word, ime.contractionOpenInHand(word))
        // Two parts when the word is an apostrophe elision: head and rest.
        val parts = learnedParts(openHere, candidate?.joinAt ?: -1)
        // This reads 48 characters beyond the word and keeps only the text before it, and only
        // when the text still ends with the word. It is null in address fields and where nothing
        // is taught.
        var textBefore = if (!ime.editorState.addressField && !ime.editorState.teachesNothing) {
            ime.ich.textBeforeCursor(word.length + 48)?.toString()
                ?.takeIf { it.endsWith(word) }
                ?.dropLast(word.length)
        } else null
        // This is read before composer.commitWord runs, so it reflects the word being committed.
        val seeded = ime.composer?.bufferSeeded == true
        ime.composer?.commitWord(openHere.lowercase())
        // The snapshot now ends with the whole committed word. Dropping that entry and appending
        // the head gives the head its own preceding context.
        val headContext = if (parts.size == 2) {
            ime.composer?.contextSnapshot()?.dropLast(1)?.plus(parts[0].lowercase())
        } else null
        if (parts.size == 2) {
            // The last context entry is split into head and rest, so the rest's pair is learned
            // after the head.
            ime.composer?.replaceLastContext(parts.map { it.lowercase() })
            DecodeTrace.log { "  apostrophe elision word=$word head=${parts[0]} lang=${ime.languageOf(word)}" }
        }

        ime.wordState.reopenedContext = null
        ime.wordState.tentativeLength = 0
        ime.wordState.tentativeWord = ""
        ime.wordState.caseChosen = false
        ime.wordState.lastCandidates = emptyList()
        ime.wordState.lastTentative = null
        ime.wordState.keptBar = null
        // This must be copied before candidateLanguages is cleared on the next line, because the
        // strip and recent words read it afterwards.
        ime.wordState.correctionLanguages = ime.wordState.candidateLanguages
        ime.wordState.candidateLanguages = emptyMap()
        ime.wordState.lastLiteral = ""
        ime.suggestionBar?.clearSuggestions()

        val lesson = if (word.isNotEmpty() && !ime.editorState.teachesNothing) {
            val reopened = ime.wordState.reopenedLesson
            // A reopened word that the new commit supersedes has its earlier lesson withdrawn
            // before anything new is learned.
            if (reopened != null && takesBackReopened(reopened.word, word)) {
                ime.learner.takeBack(reopened)
            }
            if (!ime.wordState.swipeDecodeEmpty && learnsOnCommit(word, ime.wordState.reloadedWord) &&
                !keepsReopened(reopened?.word, word)
            ) {
                if (parts.size == 2) {
                    val head = parts[0]
                    learnOne(head, decodedWord?.take(head.length), textBefore, wordLanguage, seeded, headContext)
                }
                val rest = parts.last()
                if (parts.size == 2) {
                    // The rest's case vote then sees the head and apostrophe as preceding text.
                    // For example, "l'homme" appends "l'".
                    textBefore = textBefore?.let { it + parts[0] + "'" }
                }
                val proposal = if (parts.size == 2) {
                    // The proposal skips the head and its apostrophe. For example, "l'homme" drops
                    // 2 characters and leaves "homme".
                    decodedWord?.drop(parts[0].length + 1)
                } else decodedWord
                // For an elision, this snapshot already ends with head and rest, from
                // replaceLastContext above.
                learnOne(rest, proposal, textBefore, wordLanguage, seeded, ime.composer?.contextSnapshot())
            } else null
        } else null

        if (word.isNotEmpty()) ime.commitMarks.record(wordStart, word, lesson)

        // The strip is never shown while the recent-words bar is enabled.
        val showStrip =
            showsCorrectionStrip(word, ime.editorState.offersCorrections, selectionList.size) &&
                !ime.config.recentWords

        if (word.isNotEmpty()) {
            ime.lastCommit.onCommit(word, showStrip, selectionList.drop(1), ime.wordState.correctionLanguages, bare)
        }

        if (word.isNotEmpty()) {
            var offered = selectionList.drop(1)
            if (bare != null) offered = listOf(bare) + (offered - bare)
            ime.barContents.recentWords.onCommit(
                word,
                offered,
                ime.wordState.correctionLanguages +
                    (bare?.lowercase()?.let { mapOf(it to wordLanguage) } ?: emptyMap()),
                lesson?.lang,
            )
        }

        ime.backspace.target = null
        ime.barContents.besideShown = false

        if (showStrip) {
            // At most 10 options are shown. Index 0 is the committed word, passed as the selected
            // index.
            ime.barContents.stripOptions = selectionList.take(10)
            ime.suggestionBar?.showCorrection(
                ime.barContents.stripOptions.map { ime.barContents.barSuggestion(it) }, 0,
            )
        }
        ime.wordState.swipeDecodeEmpty = false
        ime.wordState.reloadedWord = null
        ime.wordState.reopenedLesson = null
        ime.wordState.seededWithoutTokens = false
        ime.gestureUndo.clear()
        ime.barContents.updateBarWordPending()
        ime.wordEnded()
    }

    /**
     * Learn one committed word: its spelling, its case vote and its
     * pair with the preceding context.
     */
    private fun learnOne(
        word: String,
        proposal: String?,
        textBefore: String?,
        lang: String,
        seeded: Boolean,
        context: List<String>?,
    ): CommitLesson {
        val filed = ime.filedLanguage(word, lang, seeded)
        val learned = ime.learner.learnWord(word, lang = filed)
        val heldExactly = ime.predictorFor(filed)?.holdsExactSpelling(word) == true
        val learnedCase = ime.casesFor(filed)[word.lowercase()]
        val case = caseVote(word, proposal, heldExactly, textBefore, learnedCase?.display, filed)
        // This is traced only when a capitalized word casts no vote, to explain why no capital was
        // learned.
        if (case.vote == 0 && word.any { it.isUpperCase() }) {
            DecodeTrace.log { "  learn capital none word=$word why=${case.why} lang=$filed" }
        }
        val caseVoted = ime.learner.voteCase(word, filed, case)
        // This is recorded even when learnWord reports nothing new.
        ime.learner.lastLearnedWord = word.lowercase()
        ime.learner.lastLearnedWordLang = filed
        val pair = ime.learner.learnPair(context, word, filed)
        return CommitLesson(
            word.lowercase(),
            filed,
            learned,
            caseVoted,
            learnedCase,
            pair,
        )
    }

    /** Drop the pending word and everything shown for it. */
    fun abandonWord() {
        ime.wordState.keptBar = null
        ime.wordState.midWordOffer = null
        ime.wordState.midWordHistory = null
        wordStartMs = -1L
        ime.expansions.choice = null
        ime.composer?.clear()
        ime.wordState.reloadedWord = null
        ime.wordState.reopenedLesson = null
        ime.gestureUndo.clear()
        ime.wordState.seededWithoutTokens = false
        ime.wordState.tentativeLength = 0
        ime.wordState.tentativeWord = ""
        ime.wordState.caseChosen = false
        ime.wordState.lastCandidates = emptyList()
        ime.wordState.lastTentative = null
        ime.wordState.candidateLanguages = emptyMap()
        ime.wordState.lastLiteral = ""
        ime.wordState.swipeDecodeEmpty = false
        ime.suggestionBar?.clearSuggestions()
        ime.barContents.clearCorrection()
        ime.barContents.updateBarWordPending()
        ime.wordEnded()
    }

    /** Clear the typing speed and hide its label. */
    fun clearTypingSpeed() {
        typingSpeed.clear()
        ime.mainHandler.removeCallbacks(speedHideRunnable)
        ime.keyboardView?.setSpeedLabel(null)
    }

    /**
     * Fold one finalized word into the WPM record and show the speed
     * label for a few seconds. Unknown stopwatch → nothing recorded.
     */
    private fun recordTypingSpeed(word: String) {
        // The stopwatch is reset before the early returns, so a skipped word never leaks its start
        // into the next one.
        val startMs = wordStartMs
        wordStartMs = -1L
        if (!ime.config.typingSpeed || ime.editorState.privateMode || startMs < 0 || word.isEmpty()) return
        val display = typingSpeed.logWord(startMs, wordEndMs, word.length)
        DecodeTrace.log { "  wpm display=${display?.let { "%.1f".format(it) }} rate=${typingSpeed.rate()?.let { "%.1f".format(it) }} letters=${word.length}" }
        val view = ime.keyboardView ?: return
        val label = display?.let { ime.getString(R.string.typing_speed_label, it.roundToInt()) }
        view.setSpeedLabel(label)
        // The pending hide is cancelled first, so a fresh commit keeps the label up for a full
        // 4000 ms.
        ime.mainHandler.removeCallbacks(speedHideRunnable)
        ime.mainHandler.postDelayed(speedHideRunnable, 4000L)
    }

    /**
     * In follow mode, score the committed word against every resident
     * language and update the language weights and the shown language.
     */
    private fun noteLanguageMomentum(word: String) {
        if (ime.config.languageMode != LanguageMode.FOLLOW ||
            word.isEmpty() || ime.editorState.teachesNothing
        ) return
        // Only languages with both a code and a loaded predictor are scored.
        val scores = HashMap<String, Float>(3)
        for ((lang, predictor) in listOf(
            ime.config.language to ime.residents.predictor,
            ime.residents.secondaryLanguage to ime.residents.secondaryPredictor,
            ime.residents.extraLanguage to ime.residents.extraPredictor,
        )) {
            if (lang != null && predictor != null) scores[lang] = predictor.momentumScore(word)
        }
        // A single resident language has nothing to weigh.
        if (scores.size < 2) return
        ime.momentum.observe(scores)
        val weights = ime.momentum.weightsFor(ime.residentLanguages())
        ime.composer?.setLanguageWeights(weights)
        val front = ime.momentum.front(ime.residentLanguages())
        // The spacebar and notice change only when onFront returns a notice.
        ime.followCue.onFront(front, ime.config.language)?.let {
            ime.views.refreshSpacebarLabel()
            ime.commands.showLanguageNotice(it)
        }
        DecodeTrace.log { "  momentum word=$word front=$front shown=${ime.followCue.label(ime.config.language)} w=${weights.entries.joinToString(","){e->"${e.key}:${"%.2f".format(e.value)}"}}" }
    }

    /**
     * End the buffer but keep the bar: the tentative word and the text
     * before the cursor are remembered so a later pick can still write
     * over the word.
     */
    fun closeBufferKeepBar() {
        // If the text before the cursor cannot be read, no later pick could be checked, so the
        // word is abandoned.
        val tail = ime.ich.textBeforeCursor(KEPT_BAR_TAIL_CHARS)?.toString()
        if (tail == null) {
            abandonWord()
            return
        }
        // The stale word is saved before tentativeWord is cleared below.
        ime.wordState.keptBar = KeptBar(ime.wordState.tentativeWord, tail)
        ime.composer?.clear()
        ime.wordState.reloadedWord = null
        ime.wordState.reopenedLesson = null
        ime.gestureUndo.clear()
        ime.wordState.seededWithoutTokens = false
        ime.wordState.tentativeLength = 0
        ime.wordState.tentativeWord = ""
        ime.wordState.caseChosen = false
        ime.wordState.lastTentative = null
        ime.wordState.lastLiteral = ""
        ime.wordState.swipeDecodeEmpty = false
        // The candidates stay for the kept bar.
        ime.barContents.clearCorrection()
        ime.barContents.updateBarWordPending()
        ime.wordEnded()
        // This is logged after clearing; the stale length comes from the kept bar, not from
        // the cleared tentative word.
        DecodeTrace.log { "  stale keep n=${ime.wordState.lastCandidates.size} staleLen=${ime.wordState.keptBar?.staleWord?.length}" }
    }

    /**
     * A word pick from the bar or an expansion chip.
     */
    fun onSuggestionPicked(word: String) {
        ime.autospace.cancel()
        // A mid-word pick is handled by the reopen flow.
        ime.wordState.midWordOffer?.let {
            ime.reopen.pickMidWord(it, word)
            return
        }
        ime.expansions.choice?.let { choice ->
            ime.expansions.choice = null // one-shot; a pick off the list falls through
            val index = choice.shown.indexOf(word)
            // The index counts only if the bar still shows exactly the chip list it came from.
            if (index >= 0 && ime.suggestionBar?.showsWords(choice.shown) == true) {
                ime.expansions.pickExpansion(choice, index)
                return
            }
        }
        // A next-word prediction picked with no word typed.
        if (ime.barContents.barPredictions.isNotEmpty() && ime.wordState.keptBar == null && ime.wordState.tentativeLength == 0) {
            previousWordForPrediction(ime.ich.textBeforeCursor(BarContents.PREDICT_TAIL_CHARS))?.let { ime.composer?.anchorContext(it) }
            ime.barContents.barPredictions = emptyList() // one-shot
            DecodeTrace.log { "  predict pick word=$word" }
        }
        // A kept bar's pick writes over the stale word, if it can still be found.
        ime.wordState.keptBar?.let { kept ->
            ime.wordState.keptBar = null
            // Read with KEPT_BAR_TAIL_CHARS, so both tails cover the same length.
            // Unreadable text becomes "", which keptBarPickSpan judges.
            val tail = ime.ich.textBeforeCursor(KEPT_BAR_TAIL_CHARS)?.toString() ?: ""
            val span = keptBarPickSpan(tail, kept.tailAtClose, kept.staleWord)
            DecodeTrace.log { "  stale pick word=$word span=${if (span >= 0) span else "refused"}" }
            if (span < 0) {
                abandonWord()
                return
            }
            // replaceTentative then writes over exactly span characters, the stale word plus
            // whatever followed it.
            ime.wordState.tentativeLength = span
            ime.wordState.tentativeWord = kept.staleWord
        }
        ime.replaceTentative(word)
        commitWordInternal(word)
        // Picking a word completes it: lay a space by the autospace rules.
        val tidy = if (ime.config.tidySpaces) ime.ich.textAfterCursor(2) else null
        if (spacesAfterPick(ime.editorState.addressField) &&
            autospaceWanted(ime.config.tidySpaces, tidy, ime.config.noSpaceBefore)
        ) {
            // The space is marked at the cursor before it is written, so the mark sits where the
            // space lands.
            ime.commitMarks.spaceAt(ime.cursorExpected())
            ime.commitTracked(" ")
            ime.autospace.inserted = true
        }
        ime.updateAutoShift()
        ime.barContents.refreshPredictions()
    }

    /** The correction strip replaces what was committed. */
    fun onCorrectionPicked(replacement: String) {
        val stripWord = ime.lastCommit.stripWord ?: return
        // Eight characters of slack allow for text typed after the committed word, such as a space
        // or punctuation.
        val before = ime.ich.textBeforeCursor(stripWord.length + 8) ?: ""
        // Refuse when the committed word can no longer be found before the cursor.
        val span = commitSpan(before, stripWord, 8)
        if (span < 0) {
            DecodeTrace.log { "  correction refused word=$stripWord" }
            return
        }
        // The text after the committed word is kept as it is.
        val tail = before.subSequence(before.length - span + stripWord.length, before.length)
        ime.autospace.cancel()
        // The history position is the start of the span, that is, the start of the replaced word.
        ime.commitHistory.replaced(ime.cursorExpected() - span, stripWord, replacement)
        ime.ich.replaceBeforeCursor(span, replacement + tail)
        ime.expectAfter(span, replacement.length + tail.length, true)
        ime.lastCommit.onReplaced(replacement)
        val correctionLang = ime.filedLanguage(replacement, ime.languageOf(replacement))
        ime.barContents.recentWords.onReplaced(0, replacement, correctionLang)
        // The word before the replaced one, for re-learning the pair.
        val previous = ime.composer?.contextSnapshot()?.let {
            val size = ime.composer?.contextSnapshot()?.size ?: 0
            it.getOrNull(size - 2)
        }
        // The old pair is unlearned before the replacement's pair is learned.
        ime.learner.unlearnLastPair()
        ime.forgetCommitMarks()
        ime.composer?.replaceLastCommit(replacement.lowercase())
        if (previous != null) {
            ime.learner.learnPair(
                listOf(previous, replacement.lowercase()), replacement,
                correctionLang,
            )
        }
        ime.learner.learnWord(replacement, lang = correctionLang)
        // A different spelling unlearns the old word; a correction that differs only in case keeps
        // it and votes on case.
        if (!stripWord.equals(replacement, ignoreCase = true)) {
            ime.learner.unlearnWord(stripWord)
        } else if (stripWord != replacement) {
            // A case-only correction votes on the word's capitalization.
            val heldExactly = ime.predictorFor(correctionLang)?.holdsExactSpelling(replacement) == true
            // An all-lowercase replacement votes toward lowercase. A mixed-case spelling not held
            // exactly votes for its display. All caps, or an exactly held spelling, casts no vote.
            val vote = if (replacement == replacement.lowercase()) {
                CaseVote(-1, null)
            } else if (!heldExactly && replacement.any { it.isLowerCase() }) {
                CaseVote(1, replacement)
            } else {
                CaseVote.NONE
            }
            ime.learner.voteCase(replacement, correctionLang, vote)
        }
        ime.learner.lastLearnedWord = replacement.lowercase()
        ime.learner.lastLearnedWordLang = correctionLang
        if (ime.config.nextWordBeside) ime.barContents.refreshPredictions()
    }

}
