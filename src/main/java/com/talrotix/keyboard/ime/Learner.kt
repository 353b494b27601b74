/*
 * Learns from what is typed (word counts, case votes, word pairs, emoji uses) and mirrors each
 * change into the database on dbExecutor. Most methods change the in-memory maps held by
 * ResidentDictionaries on the calling thread first, then write the database, and post follow-up
 * work back to mainHandler. After a word count is written, the stored count is read back, and any
 * gap is added to the in-memory count through the residents' journal. A change that can alter the
 * user dictionary schedules a delayed reload, which waits while a word is pending. takeBack and
 * the unlearn methods reverse earlier learning, using the language recorded with it.
 */
package com.talrotix.keyboard.ime

import android.content.Context
import android.os.Handler
import android.util.Log
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.DictionaryLoader
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.settings.KeyboardConfig
import com.talrotix.keyboard.ui.EmojiRecents
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

/** A word of letters, with apostrophes only between letters. */
private val WORD_RE = Regex("^\\p{L}+(?:'\\p{L}+)*$")

/**
 * Up to 40 characters of letters, with apostrophes only between letters: "don't" passes, while
 * "'tis" and "a1" fail.
 */
fun learnable(w: String) = w.length <= 40 && WORD_RE.matches(w)

class Learner(
    private val service: Context,
    private val mainHandler: Handler,
    private val dbExecutor: Executor,
    private val residents: ResidentDictionaries,
    private val commitMarks: CommitMarks,
    private val config: () -> KeyboardConfig,
    private val editorState: () -> EditorState,
    private val languageOf: (String) -> String,
    private val wordPending: () -> Boolean,
    private val reload: () -> Unit
) {
    // Tracks whether the runnable is posted, so cancelling removes it only when needed.
    private var userDictReloadPending = false
    private val userDictReloadRunnable = Runnable {
        userDictReloadPending = false
        // While a word is still pending, the reload is pushed back by another full delay instead
        // of firing mid-word.
        if (wordPending()) scheduleUserDictReload() else {
            DecodeTrace.log { "  userdict reload fire" }
            reload()
        }
    }

    // Each call cancels an earlier post and restarts the delay, so a burst of learning ends in one
    // reload.
    fun scheduleUserDictReload() {
        cancelUserDictReload()
        userDictReloadPending = true
        mainHandler.postDelayed(userDictReloadRunnable, USER_DICT_RELOAD_DELAY_MS)
    }

    fun cancelUserDictReload() {
        if (userDictReloadPending) {
            mainHandler.removeCallbacks(userDictReloadRunnable)
            userDictReloadPending = false
        }
    }

    fun learnWord(
        word: String, amount: Int = 1, lang: String = languageOf(word), slide: Boolean = false
    ): Boolean {
        val gate = editorState()
        // An editor that teaches nothing still lets a slide learn when weightSlideLearns allows it
        // for private mode and the privateWeightSlide setting.
        if (gate.teachesNothing) {
            if (!(slide && weightSlideLearns(
                    true, gate.privateMode, config().privateWeightSlide
                ))
            ) return false
        }
        val w = word.lowercase(Locale.ROOT)
        if (!learnable(w)) return false
        // Only raises are refused for blocked spellings; a zero or negative amount still goes
        // through.
        if (amount > 0 && w in residents.blockedSpellings) {
            DecodeTrace.log { "  learn refused word=$w blocked" }
            return false
        }
        DecodeTrace.log { "  learn word=$w lang=$lang amount=$amount" }
        var before = 0
        // The previous count is caught in before and the new count is floored at zero: a count of
        // 2 with amount -5 becomes 0, and live holds it.
        val live = countsFor(lang).compute(w) { _, n ->
            before = n ?: 0
            (before + amount).coerceAtLeast(0)
        } ?: 0
        residents.noteLearn(lang, w, amount)
        // The mark is taken after the word is noted, and goes back to correctLearn with any later
        // correction.
        val token = residents.learnMark()
        val now = System.currentTimeMillis()
        dbExecutor.execute {
            var stored: Int? = null
            try {
                val dao = TalrotixDb.get(service).userWords()
                dao.upsertAdd(w, lang, amount, now)
                // The count is read back after the write. stored stays null if the database call
                // fails, and learnedCountGap is given that null.
                stored = dao.storedCount(w, lang)
                if (DecodeTrace.enabled && stored != live) {
                    DecodeTrace.log { "  learn count word=$w lang=$lang live=$live stored=$stored" }
                }
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "learn failed for $w", e)
            }
            val drift = learnedCountGap(live, stored)
            mainHandler.post {
                // The in-memory count is raised only for a positive gap, and only when
                // correctLearn agrees.
                if (drift > 0 && residents.correctLearn(token, lang, w, drift)) {
                    val corrected = countsFor(lang).compute(w) { _, n -> (n ?: 0) + drift }
                    DecodeTrace.log { "  learn count fixed word=$w lang=$lang live=$corrected" }
                }
                // The counts are shifted by the gap, so reload decisions use corrected numbers:
                // before 2, live 3 and a gap of 2 become 4 and 5.
                val correctedBefore = before + drift
                val correctedLive = live + drift
                askUserDictReload(w, lang, correctedBefore, correctedLive)
                if (userDictDemoted(correctedBefore, correctedLive)) {
                    DecodeTrace.log {
                        "  userdict stale word=$w count=$correctedLive lang=$lang src=demote"
                    }
                    scheduleUserDictReload()
                }
            }
        }
        return true
    }

    fun voteCase(word: String, lang: String, case: CaseVote): Boolean {
        // A zero vote, or an editor that teaches nothing, records nothing. A null from nextCase
        // means the learned case would not change.
        if (case.vote == 0 || editorState().teachesNothing) return false
        val w = word.lowercase(Locale.ROOT)
        val map = casesFor(lang)
        val before = map[w]
        val learned = nextCase(before, case) ?: return false
        map[w] = learned
        // Whether the leading form changed is taken before the write. The reload is scheduled only
        // after the database write succeeds, and a failed write keeps the new case in memory.
        val needsReload = leadChanged(before, learned)
        DecodeTrace.log { "  learn capital word=$w display=${learned.display} votes=${learned.votes} lang=$lang" }
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).userWords().setCase(w, lang, learned.display, learned.votes)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "case vote failed for $w", e)
                return@execute
            }
            if (needsReload) mainHandler.post { scheduleUserDictReload() }
        }
        return true
    }

    fun forgetCase(word: String) {
        if (editorState().teachesNothing) return
        val w = word.lowercase(Locale.ROOT)
        // Casts a FORGET vote in each resident language that holds a learned case for the word.
        for (lang in residents.languages(config().language)) {
            if (casesFor(lang)[w] != null) {
                DecodeTrace.log { "  learn capital forget word=$w lang=$lang" }
                voteCase(w, lang, CaseVote.FORGET)
            }
        }
    }

    /** Puts one word's learned case back to a snapshot, in memory and in the
     * database; reloads the user dictionary if the leading form changed. */
    private fun restoreCase(w: String, lang: String, before: DictionaryLoader.LearnedCase?) {
        val map = casesFor(lang)
        val current = map[w]
        // A null snapshot removes the entry, and the database row gets a null display with 0
        // votes.
        if (before == null) map.remove(w) else map[w] = before
        val needsReload = leadChanged(current, before)
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).userWords().setCase(w, lang, before?.display, before?.votes ?: 0)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "case restore failed for $w", e)
                return@execute
            }
            if (needsReload) mainHandler.post { scheduleUserDictReload() }
        }
    }

    /** Undoes what [lesson] learned: the word count if it was counted, the
     * case vote if one was cast, and the learned pair if there is one.
     */
    fun takeBack(lesson: CommitLesson) {
        DecodeTrace.log {
            "  learn takeback word=${lesson.word} lang=${lesson.lang} case=${lesson.voted} pair=${lesson.pair != null}"
        }
        commitMarks.forget(lesson)
        if (lesson.counted) unlearnWord(lesson.word, lesson.lang)
        if (lesson.voted) restoreCase(lesson.word, lesson.lang, lesson.caseBefore)
        val lessonPair = lesson.pair
        if (lessonPair != null) {
            // The last pair is cleared only if it is this same pair, so unlearnLastPair cannot
            // lower it a second time.
            if (lastLearnedPair == lessonPair) {
                lastLearnedPair = null
                lastLearnedPairLang = null
            }
            unlearnPair(lessonPair, lesson.lang)
        }
    }

    private fun askUserDictReload(w: String, lang: String, before: Int, live: Int) {
        // A missing predictor counts as already holding the spelling.
        val known = predictorFor(lang)?.holdsSpelling(w) ?: true
        if (!userDictNeedsReload(before, live, known)) return
        DecodeTrace.log { "  userdict stale word=$w count=$live lang=$lang" }
        scheduleUserDictReload()
    }

    fun recordEmojiUse(emoji: String) {
        if (editorState().teachesNothing || emoji.isEmpty()) return
        val now = System.currentTimeMillis()
        // Adds one use in memory and stamps the current time.
        emojiUses.compute(emoji) { _, u -> EmojiRecents.Use(emoji, (u?.count ?: 0) + 1, now) }
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).emojiUses().upsertAdd(emoji, 1, now)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "emoji use not recorded", e)
            }
        }
    }

    /** Loads the most used emoji from the database into [emojiUses]. */
    fun reloadEmojiUses() {
        dbExecutor.execute {
            val rows = try {
                // Takes the 24 most used emoji. Rows are merged into emojiUses on the database
                // thread, overwriting matching entries; after a failure, existing entries stay.
                TalrotixDb.get(service).emojiUses().topN(24)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "emoji use table unavailable", e)
                emptyList()
            }
            for (u in rows) emojiUses[u.emoji] = EmojiRecents.Use(u.emoji, u.count, u.updatedAt)
        }
    }

    private fun pairsFor(lang: String): ConcurrentHashMap<String, Int> =
        residents.pairsFor(lang, config().language)

    private fun pairKey(prev: String, next: String): String =
        WordPredictor.pairKey(prev, next)

    fun learnPair(
        context: List<String>?, word: String, lang: String
    ): Pair<String, String>? {
        if (!config().learnPhrases || editorState().teachesNothing || context == null) return null
        // prev is the second-to-last context entry, so ["good","morning"] gives "good". Fewer than
        // two entries learn no pair.
        val prev = context.getOrNull(context.size - 2) ?: return null
        val next = word.lowercase(Locale.ROOT)
        val p = prev.lowercase(Locale.ROOT)
        if (!learnable(next) || !learnable(p)) return null
        // Recorded before counting, so unlearnLastPair can reverse this pair.
        lastLearnedPair = p to next
        lastLearnedPairLang = lang
        pairsFor(lang).compute(pairKey(p, next)) { _, n -> (n ?: 0) + 1 }
        val now = System.currentTimeMillis()
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).userBigrams().upsertAdd(p, next, lang, 1, now)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "phrase learn failed", e)
            }
        }
        return p to next
    }

    /** Moves the count of the pair (prev → word) by [delta]. In memory the
     * count stays at or above zero; in the database a decrease is taken from
     * the rows [pickPairRows] picks for the pair's key.
     */
    fun adjustPair(prev: String, word: String, lang: String, delta: Int) {
        if (!config().learnPhrases || editorState().teachesNothing || delta == 0) return
        val next = word.lowercase(Locale.ROOT)
        val p = prev.lowercase(Locale.ROOT)
        if (!learnable(next) || !learnable(p)) return
        val key = pairKey(p, next)
        // A decrease on a missing or zero count is skipped entirely, in memory and in the
        // database.
        if (delta < 0 && pairsFor(lang)[key].let { it == null || it <= 0 }) return
        // An increase creates the entry; a decrease changes only an existing entry, floored at
        // zero.
        if (delta > 0) pairsFor(lang).compute(key) { _, n -> (n ?: 0) + delta }
        else pairsFor(lang).computeIfPresent(key) { _, v -> (v + delta).coerceAtLeast(0) }
        val now = System.currentTimeMillis()
        dbExecutor.execute {
            try {
                val dao = TalrotixDb.get(service).userBigrams()
                if (delta > 0) dao.upsertAdd(p, next, lang, delta, now)
                else {
                    // For a decrease, every stored pair of the language is read (Int.MAX_VALUE as
                    // the limit). pickPairRows picks rows for the key with a charge for each, and
                    // each charge is subtracted through upsertAdd.
                    val stored =
                        dao.topN(lang, Int.MAX_VALUE).map { StoredPair(it.prev, it.next, it.count) }
                    for ((victim, charge) in pickPairRows(stored, key, -delta))
                        dao.upsertAdd(victim.prev, victim.next, lang, -charge, now)
                }
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "phrase adjust failed", e)
            }
        }
    }

    /** Takes back the most recently learned pair, if there is one. */
    fun unlearnLastPair() {
        val pair = lastLearnedPair ?: return
        val lang = lastLearnedPairLang ?: return
        // Both fields are cleared before unlearning, so a second call does nothing.
        lastLearnedPair = null
        lastLearnedPairLang = null
        unlearnPair(pair, lang)
    }

    /** Lowers the pair's count by one, in memory (not below zero) and in the
     * database.
     */
    private fun unlearnPair(pair: Pair<String, String>, lang: String) {
        val key = pairKey(pair.first, pair.second)
        // In memory the count stops at zero, while the database always receives -1.
        pairsFor(lang).computeIfPresent(key) { _, v -> (v - 1).coerceAtLeast(0) }
        val now = System.currentTimeMillis()
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).userBigrams().upsertAdd(pair.first, pair.second, lang, -1, now)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "phrase unlearn failed", e)
            }
        }
    }

    /** Lowers the word's count by one, in memory (not below zero) and in the
     * database. Without [filed], the language of the last learned word is used
     * if this is that word, otherwise the language the word is looked up in.
     */
    fun unlearnWord(word: String, filed: String? = null) {
        if (editorState().teachesNothing) return
        val w = word.lowercase(Locale.ROOT)
        if (!learnable(w)) return
        // The lowercased word is compared with lastLearnedWord. The fallback lookup gets the word
        // as passed, not lowercased.
        val lang = filed
            ?: lastLearnedWordLang?.takeIf { w == lastLearnedWord }
            ?: languageOf(word)
        // The count drops only if an entry exists, but the -1 is journalled and written to the
        // database either way.
        countsFor(lang).computeIfPresent(w) { _, n -> (n - 1).coerceAtLeast(0) }
        residents.noteLearn(lang, w, -1)
        val now = System.currentTimeMillis()
        dbExecutor.execute {
            try {
                TalrotixDb.get(service).userWords().upsertAdd(w, lang, -1, now)
            } catch (e: RuntimeException) {
                Log.w("TalrotixIME", "unlearn failed for $w", e)
            }
        }
    }

    private fun predictorFor(lang: String): WordPredictor? =
        residents.predictorFor(lang, config().language)

    private fun countsFor(lang: String): ConcurrentHashMap<String, Int> =
        residents.countsFor(lang, config().language)

    private fun casesFor(lang: String): ConcurrentHashMap<String, DictionaryLoader.LearnedCase> =
        residents.casesFor(lang)

    /** Most recently learned word and its language; [unlearnWord] uses that
     * language when no language is given and the word matches. */
    var lastLearnedWord: String? = null
    var lastLearnedWordLang: String? = null
    private var lastLearnedPair: Pair<String, String>? = null
    private var lastLearnedPairLang: String? = null
    /** Use counts per emoji, kept in memory next to the database. */
    val emojiUses = ConcurrentHashMap<String, EmojiRecents.Use>()

    private companion object {
        // Delay before a scheduled user dictionary reload fires; every new schedule restarts it.
        const val USER_DICT_RELOAD_DELAY_MS = 1500L
    }
}
