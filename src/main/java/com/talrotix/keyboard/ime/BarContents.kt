package com.talrotix.keyboard.ime

import android.util.Log

import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.TalrotixConstants
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.keys.AutoCapitalization
import com.talrotix.keyboard.ui.BarAdjust
import com.talrotix.keyboard.ui.BarMark
import com.talrotix.keyboard.ui.SuggestionBarView

/**
 * The suggestion bar's contents: word candidates, the literal zone, next-word
 * prediction, the recent-words zone, and the blocking and reinforcing a long
 * press on one of them drives.
 *
 * Everything that decides WHAT the bar shows lives here; [SuggestionBarView]
 * only draws it.
 */
class BarContents(private val ime: TalrotixIME) {

    /** Committed words, oldest first, with the language they were typed in. */
    val recentWords = RecentWords(RECENT_WORDS_KEPT)

    /** The next-word predictions the bar is showing. Empty when none. */
    var barPredictions: List<WordPredictor.NextWord> = emptyList()

    /** The correction strip's readings, given back to the bar when the beside row is dropped. */
    var stripOptions: List<String> = emptyList()

    /** Whether the correction strip is showing beside next-word predictions. */
    var besideShown = false

    /** Tell the bar whether a word is still being written, then refresh predictions. */
    fun updateBarWordPending() {
        // Pending when tentative text is shown or the composer holds a word not yet shown.
        ime.suggestionBar?.setWordPending(ime.wordState.tentativeLength > 0
            || ime.composer?.hasPendingWord == true)
        refreshPredictions()
    }

    /**
     * Push the recent-words zone: up to [RECENT_BAR_COLUMNS] committed words
     * before the cursor, each with two readings that can replace it. Empty in
     * private mode, with a selection, or when the setting is off.
     */
    fun pushRecent() {
        val bar = ime.suggestionBar ?: return
        val recent = recentWords.entries()
        // The zone is emptied rather than left showing older columns.
        if (!ime.config.recentWords || ime.editorState.privateMode || recent.isEmpty()
            || ime.selectionLength() != 0
        ) { bar.setRecent(emptyList()); return }
        // The committed text, and where each word sits in it counting back
        // from the end.
        val before = ime.ich.textBeforeCursor(RECENT_TAIL_CHARS)?.toString() ?: ""
        val tentative = ime.wordState.tentativeLength
        val back = alignRecent(before, tentative, recent.map { it.word })
        // While the correction strip holds the newest word, the columns start
        // one word further back.
        val reopen = ime.lastCommit.stripWord != null
        // With the strip holding the newest word, a bar of three aligned words shows indices 1 and
        // 2 rather than 0 and 1.
        val first = if (reopen) 1 else 0
        // Only words alignRecent located get columns, so fewer than RECENT_BAR_COLUMNS can show
        // even with enough recent words.
        val columns = (first until minOf(back.size, first + RECENT_BAR_COLUMNS))
            .map { i ->
                val w = recent[recent.size - 1 - i]
                // back[i] counts from the end of before; "hi there you" has length 12, and "you"
                // at back 3 starts at 9.
                val start = before.length - back[i]
                val written = before.subSequence(start, start + w.word.length).toString()
                // Its readings, filtered by language and by the blocklist.
                val kept = notBlocked(sameLanguage(w.alternatives, w.languages, w.word,
                    ime.config.language), ime.residents.blockedSpellings)
                // The counts list follows the column's order: first reading, the word as
                // committed, second reading.
                SuggestionBarView.RecentColumn(written, kept.getOrNull(0)
                    ?.let { recentAlternate(written, it, w.languages) },
                    kept.getOrNull(1)?.let { recentAlternate(written, it, w.languages) },
                    i, listOf(kept.getOrNull(0), w.word, kept.getOrNull(1)).map { word ->
                        // Each spelling's own tap count, under its recorded
                        // language or else the one it is detected in.
                        if (word == null) 0 else {
                            // The recorded languages are keyed on the lowercased spelling.
                            val lang = w.languages[word.lowercase()]
                                ?: ime.languageOf(word)
                            ime.countsFor(lang)[word.lowercase()] ?: 0
                        }
                    })
            }
            // Oldest column first, the word nearest the cursor last.
            .reversed()
        bar.setRecent(columns)
    }

    /** A reading cased like the word as written, then capitalized for its language. */
    private fun recentAlternate(
        written: String,
        alternate: String,
        languages: Map<String, String>,
    ): String {
        // Keyed on the lowercased word; a word without an entry counts as the
        // keyboard's own language.
        val language = languages[alternate.lowercase()] ?: ime.config.language
        return AutoCapitalization.forWord(
            matchCase(written, alternate), ime.config.language, language,
            ime.config.capitalizeI)
    }

    /** A recent word's reading was tapped: swap it into the text and move what was learned. */
    fun onRecentPicked(back: Int, word: String) {
        // With a selection the words cannot be located before the cursor.
        if (ime.selectionLength() != 0) { pushRecent(); return }
        val recent = recentWords.entries()
        val before = ime.ich.textBeforeCursor(RECENT_TAIL_CHARS)?.toString() ?: ""
        val tentative = ime.wordState.tentativeLength
        val aligned = alignRecent(before, tentative, recent.map { it.word })
        // The bar's column index can be out of date once the text has moved on; such a pick
        // changes nothing and the zone is pushed again.
        if (back !in aligned.indices) {
            DecodeTrace.log { "  recent refused back=$back" }
            pushRecent(); return
        }
        val old = recent[recent.size - 1 - back]
        // Cased as the word is written in the text.
        val staleStart = before.length - aligned[back]
        val new = matchCase(
            before.subSequence(staleStart, staleStart + old.word.length).toString(), word)
        val replacement = recentRewrite(before, aligned[back], old.word.length, new)
        // The word's start is taken from the expected cursor before the rewrite, while that cursor
        // still reflects the old text.
        ime.commitHistory.replaced(ime.cursorExpected() - aligned[back], old.word, new)
        ime.forgetCommitMarks()
        // Only text before the cursor is replaced.
        ime.ich.replaceBeforeCursor(aligned[back], replacement)
        // Our own rewrite: not to be read back as an edit by the user.
        ime.expectAfter(aligned[back], replacement.length, true)
        // The picked reading's recorded language wins over the detected one; filedLanguage has the
        // final say.
        val pickedLang = ime.filedLanguage(new, old.languages[word.lowercase()] ?: ime.languageOf(new))
        val oldLang = ime.languageOf(old.word)
        // Taken from the old entry before onReplaced rewrites it, so the language the old spelling
        // is unlearned from is the one it was filed under.
        val takeBack = swapTakeBackLanguage(old, oldLang)
        recentWords.onReplaced(back, new, pickedLang)
        // lastCommit tracks only the newest word.
        if (back == 0) ime.lastCommit.onReplaced(new)
        ime.composer?.replaceCommit(back, old.word.lowercase(), new.lowercase())
        DecodeTrace.log { "  recent pick back=$back old=${old.word} new=$new from=$takeBack to=$pickedLang" }
        ime.learner.learnWord(new, lang = pickedLang)
        // A swap that only changes case keeps the word learned; unlearning it would undo the
        // learnWord call just above.
        if (!old.word.equals(new, ignoreCase = true)) ime.learner.unlearnWord(old.word, takeBack)
        // The word written before it, when only spaces part them.
        val newer = (back + 1).takeIf { it < aligned.size }
            ?.let { recent[recent.size - 2 - back].word }
            ?.takeIf { before.subSequence(
                before.length - aligned[back + 1] + it.length,
                before.length - aligned[back]).let { gap -> gap.isNotEmpty() && gap.all { c -> c == ' ' } } }
        // The word written after it, when only spaces part them.
        val older = back.takeIf { it >= 1 }
            ?.let { recent[recent.size - back].word }
            ?.takeIf { before.subSequence(before.length - aligned[back] + old.word.length,
                before.length - aligned[back - 1]).let { gap -> gap.isNotEmpty() && gap.all { c -> c == ' ' } } }
        // The pairs with its neighbours move from the old reading to the new one.
        recentPairMoves(newer, old.word, new, older).forEach { move ->
            ime.learner.adjustPair(
                move.prev, move.word, pairMoveLanguage(move, takeBack, pickedLang), move.delta
            )
        }
        pushRecent()
    }

    /**
     * Keep the bar's predictions in step with the state: next-word predictions
     * when nothing else claims the bar, else the beside row, else nothing.
     */
    fun refreshPredictions() {
        // A choice of expansions the bar no longer shows is dropped.
        if (ime.expansions.choice != null && (ime.suggestionBar?.showsWords(ime.expansions.choice!!.shown) != true)) {
            ime.expansions.choice = null
        }
        // The recent zone is refreshed whatever the predictions end up being.
        pushRecent()
        val bar = ime.suggestionBar ?: return
        // Nothing else claims the bar: no candidates, no correction strip, no
        // kept row and no expansions.
        val clean = ime.wordState.lastCandidates.isEmpty() && ime.lastCommit.stripWord == null
            && ime.wordState.keptBar == null && ime.expansions.choice == null
        if (clean && ime.config.nextWord && !ime.editorState.privateMode
            && ime.wordState.tentativeLength == 0
            && ime.composer?.hasPendingWord != true) {
            val prev = previousWordForPrediction(
                ime.ich.textBeforeCursor(PREDICT_TAIL_CHARS))
            // No word before the cursor means no predictions.
            val predicted = prev?.let { predictNext(it) }
                ?.filter { it.word.lowercase() !in ime.residents.blockedSpellings }
                ?: emptyList()
            // The predictions cased as they will be written:
            val predictedDisplay = predicted.map {
                // A prediction with no language is capitalized for the keyboard's own.
                AutoCapitalization.forWord(it.word, ime.config.language,
                    it.language.ifEmpty { ime.config.language }, ime.config.capitalizeI) }
            // Already showing these exact words: leave the row alone.
            if (predictedDisplay.isNotEmpty() && bar.showsWords(predictedDisplay)) {
                barPredictions = predicted
                return
            }
            barPredictions = predicted
            if (predicted.isNotEmpty()) {
                // Words with an empty language get no entry here.
                ime.wordState.candidateLanguages = predicted
                    .filter { it.language.isNotEmpty() }
                    .associate { it.word.lowercase() to it.language }
                bar.setSuggestions(predictedDisplay.map { barSuggestion(it) })
                DecodeTrace.log { "  predict next prev=$prev n=${predicted.size} first=${predicted.first().word}" }
                return
            }
            bar.clearSuggestions()
            return
        }
        if (showBeside(bar)) return
        if (barPredictions.isNotEmpty()) {
            barPredictions = emptyList()
            // Only a bar nothing else claims is cleared.
            if (clean) bar.clearSuggestions()
        }
    }

    /**
     * Show next-word predictions beside the correction strip while the strip
     * is offered for the word just committed. Returns true when the bar now
     * shows both.
     */
    private fun showBeside(bar: SuggestionBarView): Boolean {
        val stripWord = ime.lastCommit.stripWord ?: return false
        // Only while nothing else claims the bar and no word is being written.
        if (ime.wordState.lastCandidates.isNotEmpty() || ime.wordState.keptBar != null
            || ime.expansions.choice != null || ime.editorState.privateMode
            || ime.wordState.tentativeLength > 0 || ime.composer?.hasPendingWord == true
        ) return false
        val remembered = ime.lastCommit.besideWords(ime.config.nextWordBesideCount)
        val prev = previousWordForPrediction(ime.ich.textBeforeCursor(PREDICT_TAIL_CHARS))
        // The followers drop any word the strip already shows.
        val followers = if (prev != null && remembered.isNotEmpty()) {
            // Followers are looked up only when the strip has remembered words.
            predictNext(prev).filter { candidate ->
                candidate.word.lowercase() !in ime.residents.blockedSpellings
                    && remembered.none { it.equals(candidate.word, ignoreCase = true) }
            }
        } else emptyList()
        if (!showsBeside(true, ime.config.nextWord,
                ime.config.nextWordBeside, ime.config.recentWords,
                remembered.size, followers.isNotEmpty())
        ) {
            // Nothing to show beside the strip: give the strip its full row back once.
            if (besideShown) {
                besideShown = false
                barPredictions = emptyList()
                bar.showCorrection(stripOptions.map { barSuggestion(it) },
                    stripOptions.indexOf(stripWord).coerceAtLeast(0))
            }
            return false
        }
        val followerDisplay = followers.map {
            AutoCapitalization.forWord(it.word, ime.config.language,
                it.language.ifEmpty { ime.config.language }, ime.config.capitalizeI) }
        barPredictions = followers
        besideShown = true
        ime.wordState.candidateLanguages = followers
            .filter { it.language.isNotEmpty() }
            .associate { it.word.lowercase() to it.language }
        bar.showCorrectionBeside(
            remembered.map { barSuggestion(it) },
            followerDisplay.map { barSuggestion(it) })
        DecodeTrace.log { "  predict next beside=${remembered.joinToString("|")} prev=$prev n=${followers.size} first=${followers.first().word}" }
        return true
    }

    /** Up to ten follower words from the resident predictors, merged. */
    private fun predictNext(prev: String): List<WordPredictor.NextWord> {
        // Whether the field teaches, passed on to every predictor.
        val userPairs = !ime.editorState.teachesNothing
        // Each predictor is asked for ten, and each merge is capped at ten; the extra predictor
        // joins only when present.
        val base = ime.residents.predictor?.nextWords(prev, 10, userPairs).orEmpty()
        val layered = mergeNextWords(base,
            ime.residents.secondaryPredictor?.nextWords(prev, 10, userPairs)
                .orEmpty(), 10)
        return ime.residents.extraPredictor?.let {
            mergeNextWords(layered, it.nextWords(prev, 10, userPairs), 10)
        } ?: layered
    }

    /**
     * Rebuild the candidate row from the current word state: the literal zone,
     * the candidates and mid-word offers, and the space bar's word in bold.
     */
    fun pushSuggestions() {
        val swipe = ime.composer?.hasSwipeToken() == true
        // A swipe has no literal of its own; a tentative written as typed
        // stands for itself.
        val rankBase = if (swipe) "" else if (ime.wordState.tentativeLength > 0
                && writtenAsTyped(ime.wordState.tentativeWord, ime.wordState.lastLiteral))
                ime.wordState.tentativeWord else ime.displayWord(ime.wordState.lastLiteral)
        // A null threshold means autocorrect is off, which the literal zone gets as false.
        val confidence = ime.config.autocorrectConfidence
        val literal = literalZone(rankBase, confidence != null,
            ime.residents.predictor?.leavesAccentsOff(rankBase) == true,
            rankBase.lowercase() in ime.residents.blockedSpellings)
        val raw = ime.wordState.lastCandidates.map { ime.displayWord(it.word) }
        val bold = ime.config.barSpaceBold
        val words = suggestionZoneWords(notBlocked(midWordWords(raw, ime.wordState.midWordHistory,
            ime.wordState.midWordOffer), ime.residents.blockedSpellings), literal, bold)
        // With bold off the index is 0.
        val boldAt = if (bold) boldIndex(words, spaceWord()) else 0
        ime.suggestionBar?.setSuggestions(words.map { barSuggestion(it) }, boldAt)
        updateBarWordPending()
    }

    /** What the space bar would commit right now, for the bold accent; null when no word is pending. */
    private fun spaceWord(): String? {
        val state = ime.wordState
        // No bold word while a mid-word offer is up or the composer holds nothing.
        if (state.midWordOffer != null || ime.composer?.hasPendingWord != true) return null
        val predictor = ime.residents.predictor
        val confidence = ime.config.autocorrectConfidence
        return spaceCommitWord(state.tentativeWord,
            state.lastTentative?.let { ime.displayWord(it.word) },
            ime.composer?.hasSwipeToken() == true,
            state.lastLiteral,
            ime.editorState.privateMode,
            ime.editorState.addressField,
            ime.selectionLength(),
            keepsAsWritten(state.reloadedWord, state.tentativeWord)
        ) {
            // Autocorrect's own pick, when a predictor and a threshold are there.
            if (predictor == null || confidence == null) null else {
                predictor.tapAutocorrect(state.lastLiteral, state.lastTentative, confidence,
                    state.lastLiteralScore)?.let { ime.displayWord(it.word) }
            }
        }
    }

    /** A bar word with its personal tap count, tier and mark. */
    fun barSuggestion(display: String): SuggestionBarView.Suggestion {
        // Counts are looked up under the word's detected language, keyed lowercased.
        val counts = ime.countsFor(ime.languageOf(display))
        val count = counts[display.lowercase()] ?: 0
        return SuggestionBarView.Suggestion(
            display, TalrotixConstants.personalTier(count), count,
            if (ime.config.barWordMarks) markOf(display) else BarMark.NONE)
    }

    /**
     * [BarMark] for a bar word: whether a resident dictionary lists or holds
     * it, and whether the user has typed it.
     */
    private fun markOf(display: String): BarMark {
        val languages = ime.residentLanguages()
        val decoders = languages.mapNotNull(ime::predictorFor)
        // With no decoder for any resident language there is no mark, even for a typed word.
        if (decoders.isEmpty()) return BarMark.NONE
        val lower = display.lowercase()
        val listed = decoders.any { it.holdsListSpelling(display) }
        // A word the user has typed in any resident language counts as held.
        val held = languages.any { lang -> (ime.countsFor(lang)[lower] ?: 0) > 0 }
            || decoders.any { it.holdsSpelling(display) }
        return wordMark(listed, held, learnable(lower), ime.editorState.teachesNothing,
            lower in ime.residents.blockedSpellings)
    }

    /** Whether the bar is showing the current choice of expansions. */
    fun expansionsOnBar(): Boolean {
        val choice = ime.expansions.choice ?: return false
        return ime.suggestionBar?.showsWords(choice.shown) == true
    }

    /** A bar word was long-pressed to block it: forget it everywhere and keep it off the bar. */
    fun onSuggestionBlocked(word: String, source: BarAdjust.BlockSource) {
        // A field that teaches nothing blocks nothing; an empty word is ignored.
        if (ime.editorState.teachesNothing || word.isEmpty()) return
        // Expansions on the bar are not words to block.
        if (expansionsOnBar()) {
            DecodeTrace.log { "  weight refused word=$word src=expansion" }
            return
        }
        val lower = word.lowercase()
        // Blocked in every enabled language.
        val langs = (ime.config.enabledLanguages + ime.config.language).distinct()
        // Taken once, so every language's block row carries the same time.
        val at = System.currentTimeMillis()
        for (lang in langs) ime.countsFor(lang).remove(lower)
        // The in-memory block holds for this session even when the database write below fails.
        ime.residents.blockedSpellings = ime.residents.blockedSpellings + lower
        // Drop it from the candidates too, so the bar loses it at once.
        ime.wordState.lastCandidates = ime.wordState.lastCandidates.filterNot { it.word.lowercase() == lower }
        DecodeTrace.log { "  block word=$lower langs=${langs.joinToString(",")}" }
        ime.views.vibrateForKeyPress()
        // Persist, then reload the dictionary with the block in place.
        ime.dbExecutor.execute {
            try {
                val db = TalrotixDb.get(ime)
                for (lang in langs) {
                    db.blockedWords().block(lower, lang, at)
                    db.userWords().delete(lower, lang)
                }
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "could not block $lower", e)
                return@execute
            }
            // The reload is posted only after every language's writes succeed; a failure logs and
            // skips it.
            ime.mainHandler.post { ime.loadDictionaryAsync() }
        }
        // With delete-on-block on, the word also leaves the text.
        if (ime.config.deleteOnBlock && deleteBlockedWord(word, source)) return
        pushSuggestions()
    }

    /**
     * Delete the blocked word from the text as [blockDelete] decides: the
     * committed word before the cursor, or the tentative one. Returns false
     * when nothing is deleted.
     */
    private fun deleteBlockedWord(word: String, source: BarAdjust.BlockSource): Boolean {
        // One character after the cursor tells whether a letter follows it.
        val tail = ime.ich.textAfterCursor(1)
        val last = ime.lastCommit.retypeWord
        // The text the last commit should end, read with room for its separators.
        val before = last?.let { ime.ich.textBeforeCursor(it.length + 8)?.toString().orEmpty() }.orEmpty()
        // -1 when there is no last commit.
        val span = if (last == null) -1 else commitSpan(before, last, 8)
        // The span - last.length characters after the word must all be spaces; with last "cat" and
        // span 4, the single trailing character must be ' '.
        val spaces = last != null && span >= last.length && before.takeLast(span - last.length).all { it == ' ' }
        // A word is held when the composer has one pending with nothing shown, or a mid-word offer
        // or kept row is up.
        val held = (ime.wordState.tentativeLength == 0 && ime.composer?.hasPendingWord == true)
            || ime.wordState.midWordOffer != null
            || ime.wordState.keptBar != null
        val delete = blockDelete(source, word, ime.wordState.tentativeWord.takeIf { ime.wordState.tentativeLength > 0 },
            held,
            ime.selectionLength() > 0,
            !tail.isNullOrEmpty() && tail[0].isLetter(),
            last, span, spaces)
        DecodeTrace.log { "  block delete word=$word src=${source.name.lowercase()} -> ${delete.name.lowercase()}" }
        when (delete) {
            BlockDelete.NONE -> return false
            BlockDelete.COMMIT -> {
                ime.autospace.cancel()
                val lastCommit = ime.lastCommit
                // Gathered before the commit is forgotten: the readings offered
                // in its place.
                val rest = notBlocked(lastCommit.offerAfterRetype(last!!, 10),
                    ime.residents.blockedSpellings)
                val offered = lastCommit.languages
                // The pair is unlearned while the commit marks still exist; forgetCommitMarks
                // comes next.
                ime.learner.unlearnLastPair()
                ime.forgetCommitMarks()
                // span covers the word and its trailing spaces, so both leave the text.
                ime.ich.deleteBeforeCursor(span)
                ime.expectAfter(span, 0)
                // Keeps the recent-words zone from offering the deleted word.
                recentWords.dropNewest()
                ime.commit.abandonWord()
                ime.autospace.forget()
                // Deleting the word changes what the shift state should be.
                ime.updateAutoShift()
                if (rest.isNotEmpty() && !ime.editorState.privateMode) {
                    showRetypeOffer(rest, offered)
                } else refreshPredictions()
            }
            BlockDelete.TENTATIVE -> {
                ime.autospace.cancel()
                // Gathered before the word is removed: the other candidates
                // are offered in its place.
                val rest = notBlocked(
                    ime.wordState.lastCandidates.map { ime.displayWord(it.word) }, ime.residents.blockedSpellings
                ).distinct()   // two lines can offer one word: present it once
                val offered = ime.wordState.candidateLanguages
                val shown = ime.wordState.tentativeLength
                ime.ich.deleteBeforeCursor(shown)
                ime.expectAfter(shown, 0)
                ime.commit.abandonWord()
                ime.autospace.forget()
                ime.updateAutoShift()
                if (rest.isNotEmpty() && !ime.editorState.privateMode) {
                    showRetypeOffer(rest, offered)
                } else refreshPredictions()
            }
            else -> {}
        }
        return true
    }

    /** A bar word was slid to change its weight: teach the learner that delta. */
    fun onSuggestionReinforced(word: String, delta: Int) {
        val privacy = ime.editorState
        // A zero slide changes nothing and gives no vibration.
        if (delta == 0 || !weightSlideLearns(privacy.teachesNothing, privacy.privateMode,
                ime.config.privateWeightSlide)) {
            return
        }
        // Expansions on the bar are not words to weigh.
        if (expansionsOnBar()) {
            DecodeTrace.log { "  weight refused word=$word src=expansion" }
            return
        }
        // The language it was committed in, else the one it is detected in.
        val lang = recentWords.languageOf(word) ?: ime.languageOf(word)
        DecodeTrace.log { "  weight slide word=$word delta=$delta lang=$lang private=${privacy.teachesNothing}" }
        // The slide's delta is passed as given, which may be negative.
        ime.learner.learnWord(word, delta, lang, true)
        ime.views.vibrateForKeyPress()
        pushSuggestions()
        pushRecent()
    }

    /**
     * Offer the given readings in place of a deleted word, held on the bar as
     * a kept row.
     */
    fun showRetypeOffer(words: List<String>, languages: Map<String, String>) {
        // No offer when the text before the cursor can't be read.
        val before = ime.ich.textBeforeCursor(CommitPath.KEPT_BAR_TAIL_CHARS)?.toString() ?: return
        // A kept row counts as claiming the bar in refreshPredictions, so predictions won't
        // replace the offer.
        ime.wordState.keptBar = KeptBar("", before)
        ime.wordState.candidateLanguages = languages
        ime.suggestionBar?.setSuggestions(words.map { barSuggestion(it) })
        updateBarWordPending()
        DecodeTrace.log { "  retype offer n=${words.size} first=${words.first()}" }
    }

    /** Drop the correction strip for the last commit. */
    fun clearCorrection() {
        // Read before clear(), so the bar is told to drop the strip only when one was showing.
        val pending = ime.lastCommit.stripWord != null
        ime.lastCommit.clear()
        besideShown = false
        if (pending) ime.suggestionBar?.clearCorrection()
    }

    companion object {
        /** Text read back to find the word before the cursor for prediction. */
        const val PREDICT_TAIL_CHARS = 48

        /** Committed words kept for the recent-words zone. */
        const val RECENT_WORDS_KEPT = 3

        /** Columns the recent-words zone offers. */
        const val RECENT_BAR_COLUMNS = 2

        /** Committed text scanned when aligning recent-words columns. */
        const val RECENT_TAIL_CHARS = 96
    }
}
