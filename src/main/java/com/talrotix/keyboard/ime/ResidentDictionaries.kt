package com.talrotix.keyboard.ime

import android.content.Context
import android.os.Handler
import android.util.Log
import com.talrotix.keyboard.data.DictionaryStore
import com.talrotix.keyboard.data.TalrotixDb
import com.talrotix.keyboard.data.UserBigram
import com.talrotix.keyboard.data.UserWord
import com.talrotix.keyboard.engine.Alphabet
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.DictionaryLoader
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.TalrotixConstants
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.settings.KeyboardConfig
import com.talrotix.keyboard.settings.LanguageMode
import java.io.IOException
import java.io.InputStream
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.RejectedExecutionException

/**
 * Owns the resident dictionaries and the personal data that rides them: the
 * predictor set (active, secondary and extra), the per-language learn
 * overlays (counts, pairs and case preferences) and the off-thread dictionary
 * load with its install. The learn bookkeeping lives in [learnJournal].
 */
class ResidentDictionaries(
    private val context: Context,
    private val mainHandler: Handler,
    private val dbExecutor: Executor,
) {

    /** Resident dictionaries: the active language plus the one or two other languages whose
     *  completions get merged in (see [KeyboardConfig.languageMode]). */
    @Volatile var predictor: WordPredictor? = null
        internal set
    var secondaryPredictor: WordPredictor? = null
        internal set
    var secondaryLanguage: String? = null
        internal set
    /** Resident only in the Follow language mode. */
    var extraPredictor: WordPredictor? = null
        internal set
    var extraLanguage: String? = null
        internal set

    /** The session-local learn journal; the methods below are the only way to drive it. */
    internal val learnJournal = LearnJournal()

    /** Installs that found a word pending get held whole; driven by [holdsInstall],
     * [releaseInstall] and [load]. */
    private val heldInstall = HeldInstall()

    /** Per-language learn overlays: word counts and pair counts keyed by [WordPredictor.pairKey],
     *  replaced whole on each install, plus the blocked spellings suppressed everywhere. */
    internal var personalCounts = ConcurrentHashMap<String, Int>()
    internal var personalPairs = ConcurrentHashMap<String, Int>()
    internal var secondaryPairs = ConcurrentHashMap<String, Int>()
    internal var secondaryCounts = ConcurrentHashMap<String, Int>()
    internal var extraCounts = ConcurrentHashMap<String, Int>()
    internal var extraPairs = ConcurrentHashMap<String, Int>()
    @Volatile var blockedSpellings: Set<String> = emptySet()

    /** Learned case preferences per language. */
    internal val learnedCases = ConcurrentHashMap<String, ConcurrentHashMap<String, DictionaryLoader.LearnedCase>>()

    val holdsInstall: Boolean
        get() = heldInstall.isHeld

    fun noteLearn(lang: String, word: String, amount: Int) {
        learnJournal.note(lang, word, amount)
    }

    fun learnMark(): Int = learnJournal.mark()

    fun correctLearn(mark: Int, lang: String, word: String, gap: Int): Boolean =
        learnJournal.correct(mark, lang, word, gap)

    /**
     * The dictionary load, for the active language and up to two other enabled languages that
     * share its alphabet. The user rows are read on [dbExecutor], the word lists and bigrams on a
     * loader thread, and the install runs on the main handler. An install superseded by a later
     * load is dropped; one that finds a word pending is held until [releaseInstall].
     */
    fun load(
        config: () -> KeyboardConfig,
        geometry: () -> KeyboardGeometry,
        wordPending: () -> Boolean,
        onStale: () -> Unit,
        onReady: (WordPredictor) -> Unit,
    ) {
        val activeLang = config().language
        // Only languages sharing the active alphabet qualify, and their order in enabledLanguages
        // decides which becomes secondary and which third.
        val included = config().enabledLanguages.filter { it != activeLang && Alphabet.forLanguage(it) == Alphabet.forLanguage(activeLang) }
        val mode = config().languageMode
        // LanguageMode.ONE loads no other language. Every other mode gets a secondary, and only
        // FOLLOW adds a third.
        val secondary = if (mode != LanguageMode.ONE) included.firstOrNull() else null
        val third = if (mode == LanguageMode.FOLLOW) included.getOrNull(1) else null
        // Every path from here must end in take(gap): the rejected path does so at once, a failed
        // load posts it, and the install does so inside the held lambda.
        val gap = learnJournal.open()
        // Phrases and apostrophe strokes are captured now, so a settings change during the load
        // does not alter what this install applies.
        val loadedPhrases = config().learnPhrases
        val loadedApostropheStrokes = config().apostropheStrokes
        val read = FutureTask<Map<String, UserRows>> {
            listOfNotNull(activeLang, secondary, third).associateWith { readUserRows(it, loadedPhrases) }
        }
        try {
            dbExecutor.execute(read)
        } catch (e: RejectedExecutionException) {
            learnJournal.take(gap) // the whole load is skipped, not just its install
            return
        }
        Thread({
            try {
                // This blocks until dbExecutor has run the read. Anything thrown inside it
                // surfaces here as ExecutionException.
                val rows = read.get()
                // getValue cannot miss here, since activeLang is always among the keys read.
                val ownRows = rows.getValue(activeLang).words
                val ownMerge = DictionaryLoader.userWordsForMerge(ownRows.map { it.word to it.frequency })
                val ownPhraseRows = rows.getValue(activeLang).pairs
                val ownBlocked = blockedWords(activeLang)
                // The blocked-word set spans every enabled language, not just the loaded ones.
                val loadedBlocked = allBlockedWords()
                val ownSwaps = spellingSwaps(activeLang, config())
                val primaryDict = openWordlist(activeLang).bufferedReader().use { reader ->
                    DictionaryLoader.load(reader, ownMerge, ownBlocked, ownSwaps, Alphabet.forLanguage(activeLang), casesOf(ownRows))
                }
                // The bigrams always come from the bundled asset, even when the word list is
                // overridden, and they are resolved against this load's trie.
                val primaryTable = context.assets.open(bigramsAsset(activeLang)).bufferedReader().use { reader ->
                    DictionaryLoader.loadBigrams(reader, primaryDict.trie)
                }
                var secondaryRows = emptyList<UserWord>()
                var secondaryPhraseRows = emptyList<UserBigram>()
                // Only IOException is caught per language, so a missing secondary asset drops just
                // that language, while a failure in the active language aborts the whole load.
                val secondaryLoaded = if (secondary != null) {
                    try {
                        // The rows are taken before the word list is opened, so a failed list read
                        // leaves the predictor null but the counts and pairs for this language are
                        // still installed.
                        secondaryRows = rows.getValue(secondary).words
                        secondaryPhraseRows = rows.getValue(secondary).pairs
                        val dict = openWordlist(secondary).bufferedReader().use { reader ->
                            DictionaryLoader.load(
                                reader,
                                DictionaryLoader.userWordsForMerge(secondaryRows.map { it.word to it.frequency }),
                                blockedWords(secondary),
                                spellingSwaps(secondary, config()),
                                Alphabet.forLanguage(secondary),
                                casesOf(secondaryRows),
                            )
                        }
                        val table = context.assets.open(bigramsAsset(secondary)).bufferedReader().use { reader ->
                            DictionaryLoader.loadBigrams(reader, dict.trie)
                        }
                        dict to table
                    } catch (e: IOException) {
                        Log.w("TalrotixIME", "secondary dictionary load failed for $secondary", e)
                        null
                    }
                } else null
                var extraRows = emptyList<UserWord>()
                var extraPhraseRows = emptyList<UserBigram>()
                val thirdLoaded = if (third != null) {
                    try {
                        extraRows = rows.getValue(third).words
                        extraPhraseRows = rows.getValue(third).pairs
                        val dict = openWordlist(third).bufferedReader().use { reader ->
                            DictionaryLoader.load(
                                reader,
                                DictionaryLoader.userWordsForMerge(extraRows.map { it.word to it.frequency }),
                                blockedWords(third),
                                spellingSwaps(third, config()),
                                Alphabet.forLanguage(third),
                                casesOf(extraRows),
                            )
                        }
                        val table = context.assets.open(bigramsAsset(third)).bufferedReader().use { reader ->
                            DictionaryLoader.loadBigrams(reader, dict.trie)
                        }
                        dict to table
                    } catch (e: IOException) {
                        Log.w("TalrotixIME", "third dictionary load failed for $third", e)
                        null
                    }
                } else null
                mainHandler.post {
                    // An install superseded by a later load leaves every resident field untouched,
                    // and the drop is only traced.
                    if (!learnJournal.supersede(gap)) {
                        DecodeTrace.log { "  userdict install dropped lang=$activeLang superseded" }
                        return@post
                    }

                    // This is set before the hold decision, so blocked words take effect at once
                    // even when the rest of the install waits for releaseInstall.
                    blockedSpellings = loadedBlocked
                    // The predictors and their learn overlays are applied in one step, either
                    // right away or on the release of a held install.
                    val held = DictionaryInstall(this, gap, activeLang, config, ownRows, secondary, third,
                        ownPhraseRows, primaryDict, primaryTable, geometry,
                        secondaryRows,
                        secondaryPhraseRows, secondaryLoaded,
                        extraRows,
                        extraPhraseRows, thirdLoaded,
                        onReady, rows, onStale, loadedApostropheStrokes)
                    // A true return means the install was held and is traced here. The held lambda
                    // reads config() and geometry() when it runs, so a held install picks up the
                    // geometry current at release.
                    if (heldInstall.offer(wordPending(), held)) {
                        DecodeTrace.log { "  userdict install held lang=$activeLang" }
                    }
                }
            } catch (e: IOException) {
                // A failed load posts only the take of its gap, so the predictors from the previous
                // install stay resident.
                Log.e("TalrotixIME", "dictionary load failed for $activeLang", e)
                mainHandler.post { learnJournal.take(gap) }
            } catch (e: ExecutionException) {
                Log.e("TalrotixIME", "dictionary load failed for $activeLang", e)
                mainHandler.post { learnJournal.take(gap) }
            } catch (e: InterruptedException) {
                Log.e("TalrotixIME", "dictionary load interrupted for $activeLang", e)
                mainHandler.post { learnJournal.take(gap) }
            } catch (e: RuntimeException) {
                Log.e("TalrotixIME", "dictionary load failed for $activeLang", e)
                mainHandler.post { learnJournal.take(gap) }
            }
        }, "talrotix-dict-load").start()
    }

    /** Runs the held install, if any, once no word is pending. */
    fun releaseInstall(wordPending: Boolean) {
        // A true return means a held install has just run.
        if (heldInstall.release(wordPending)) {
            DecodeTrace.log { "  userdict install run" }
        }
    }

    /** Passes the new keyboard geometry to every resident predictor. */
    fun setGeometry(geometry: KeyboardGeometry) {
        predictor?.setGeometry(geometry)
        secondaryPredictor?.setGeometry(geometry)
        extraPredictor?.setGeometry(geometry)
    }

    /** The languages with resident predictors, [active] first. A secondary language whose
     *  load failed is left out. */
    fun languages(active: String): List<String> = listOfNotNull(
        active,
        secondaryLanguage?.takeIf { secondaryPredictor != null },
        extraLanguage,
    )

    /** The resident predictor / counts / pairs for [lang]; anything that is not a resident
     * other language falls back to the active one. */
    fun predictorFor(lang: String, active: String): WordPredictor? = when {
        // The lang != active check makes the active predictor win when a stale secondary language
        // equals the newly active one.
        lang == secondaryLanguage && lang != active -> secondaryPredictor
        lang == extraLanguage && lang != active -> extraPredictor
        else -> predictor
    }

    /**
     * Each install replaces these maps rather than clearing them, so a map returned before an
     * install no longer feeds the resident overlay.
     */
    fun countsFor(lang: String, active: String): ConcurrentHashMap<String, Int> = when {
        lang == secondaryLanguage && lang != active -> secondaryCounts
        lang == extraLanguage && lang != active -> extraCounts
        else -> personalCounts
    }

    fun pairsFor(lang: String, active: String): ConcurrentHashMap<String, Int> = when {
        lang == secondaryLanguage && lang != active -> secondaryPairs
        lang == extraLanguage && lang != active -> extraPairs
        else -> personalPairs
    }

    /**
     * An unknown language gets an empty map, which the next install's clear() discards.
     */
    fun casesFor(lang: String): ConcurrentHashMap<String, DictionaryLoader.LearnedCase> =
        learnedCases.getOrPut(lang) { ConcurrentHashMap() }

    /**
     * The resident languages whose predictor holds [word], with its frequency byte in each.
     * Empty unless a secondary predictor is resident. [listsOnly] checks list spellings only.
     */
    fun heldBy(word: String, active: String, listsOnly: Boolean = false): Map<String, Int> {
        // With no secondary predictor resident, there is no other language to attribute a word to.
        val second = secondaryPredictor ?: return emptyMap()
        val secondLang = secondaryLanguage ?: return emptyMap()
        // The capacity covers the at most three resident languages.
        val out = HashMap<String, Int>(3)
        predictor?.let { addHolder(listsOnly, word, out, it, active) }
        addHolder(listsOnly, word, out, second, secondLang)
        val extra = extraPredictor
        val extraLang = extraLanguage
        if (extra != null && extraLang != null) {
            addHolder(listsOnly, word, out, extra, extraLang)
        }
        return out
    }

    private fun addHolder(listsOnly: Boolean, word: String, out: HashMap<String, Int>, held: WordPredictor, lang: String) {
        val heldHere = if (listsOnly) held.holdsListSpelling(word) else held.holdsSpelling(word)
        // A negative frequency byte is left out, so a language is listed only when it has a
        // frequency for the word.
        if (heldHere) held.frequencyByte(word).takeIf { it >= 0 }?.let { out[lang] = it }
    }

    /** The blocked words of every language, lowercased. */
    private fun allBlockedWords(): Set<String> = try {
        // Lowercasing makes the blocked-word match case-insensitive.
        TalrotixDb.get(context).blockedWords().allWords().mapTo(HashSet()) { it.lowercase() }
    } catch (e: RuntimeException) {
        Log.w("TalrotixIME", "blocked words unavailable", e)
        emptySet()
    }

    /** British spelling swaps, loaded only for English when British spelling is on. */
    private fun spellingSwaps(lang: String, config: KeyboardConfig): Map<String, String> {
        // Swaps apply only to English with British spelling on. A missing asset yields no swaps
        // rather than failing the load.
        if (lang != "en" || !config.britishSpelling) return emptyMap()
        return try {
            context.assets.open("dictionaries/en_gb_variants.txt").bufferedReader().use {
                DictionaryLoader.loadSpellingSwaps(it)
            }
        } catch (e: IOException) {
            Log.w("TalrotixIME", "British spelling variants asset unavailable", e)
            emptyMap()
        }
    }

    /**
     * When the store is unavailable, the load goes on with no words blocked for this language.
     */
    private fun blockedWords(lang: String): Set<String> = try {
        TalrotixDb.get(context).blockedWords().wordsForLanguage(lang).mapTo(HashSet()) { it.lowercase() }
    } catch (e: RuntimeException) {
        Log.w("TalrotixIME", "blocked words unavailable for $lang", e)
        emptySet()
    }

    private fun openWordlist(lang: String): InputStream {
        val external = DictionaryStore.wordlistOverride(context, lang)
        // A downloaded override file takes precedence over the bundled word list.
        return if (external.exists()) external.inputStream() else context.assets.open(wordlistAsset(lang))
    }

    private fun wordlistAsset(lang: String) = "dictionaries/${lang}_wordlist.txt"
    private fun bigramsAsset(lang: String) = "dictionaries/${lang}_bigrams.txt"

    private fun userBigramRows(lang: String): List<UserBigram> = try {
        TalrotixDb.get(context).userBigrams().topN(lang, USER_PAIR_LIMIT)
    } catch (e: RuntimeException) {
        Log.w("TalrotixIME", "phrase store unavailable for $lang", e)
        emptyList()
    }

    /** The pair overlay keyed by [WordPredictor.pairKey]; rows sharing a key add up. */
    internal fun pairMap(rows: List<UserBigram>): ConcurrentHashMap<String, Int> =
        ConcurrentHashMap<String, Int>(rows.size * 2 + 1).apply {
            // Rows with the same pair key are summed. For example, counts 3 and 4 for the same
            // pair give 7.
            rows.forEach { merge(WordPredictor.pairKey(it.prev, it.next), it.count, Int::plus) }
        }


    /** What one language's load reads: the user rows plus a log tally for them. */
    internal class UserRows(val words: List<UserWord>, val pairs: List<UserBigram>, val tally: String)

    /** The top user words; once the cap is reached they are topped up with the rows carrying
     *  capitals and the mergeable rows. */
    private fun userRowsFor(lang: String): UserRows {
        val dao = TalrotixDb.get(context).userWords()
        val top = dao.topN(lang, USER_DICT_LIMIT)
        /**
         * Below the cap, top already holds every row, so no top-up queries are needed. Pair rows
         * are filled in later by readUserRows.
         */
        if (top.size < USER_DICT_LIMIT)
            return UserRows(top, emptyList(), "loaded=${top.size}")
        val capitals = dao.withCapitals(lang, USER_DICT_LIMIT)
        val mergeable = dao.mergeable(lang, TalrotixConstants.MERGE_COUNT, USER_MERGE_LIMIT)
        val words = loadedUserRows(top, capitals, mergeable)
        return UserRows(words, emptyList(),
            "loaded=${words.size} top=${top.size} mergeable=${mergeable.size} capitals=${capitals.size}")
    }

    /** The user rows for [lang], empty when the store is unavailable; phrase rows only when
     *  [phrases] is set. */
    private fun readUserRows(lang: String, phrases: Boolean): UserRows {
        // When the user store fails, the language still loads from its bundled list with no
        // personal rows.
        val rows = try {
            userRowsFor(lang)
        } catch (e: RuntimeException) {
            Log.w("TalrotixIME", "user dictionary unavailable for $lang", e)
            UserRows(emptyList(), emptyList(), "unavailable")
        }
        // When phrase learning is off, no pair rows are read and the pair overlay installs empty.
        return UserRows(rows.words, if (phrases) userBigramRows(lang) else emptyList(), rows.tally)
    }

    /** Each user word's learned case, folded from its case votes. */
    internal fun casesOf(rows: List<UserWord>): Map<String, DictionaryLoader.LearnedCase> =
        DictionaryLoader.learnedCases(rows.map { Triple(it.word, it.display, it.caseVotes) })

    private companion object {
        // These caps bound each language's user word rows, mergeable rows and pair rows.
        const val USER_DICT_LIMIT = 5_000
        const val USER_MERGE_LIMIT = 20_000
        const val USER_PAIR_LIMIT = 5_000
    }
}
