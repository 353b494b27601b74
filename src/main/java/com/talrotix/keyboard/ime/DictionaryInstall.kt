/*
 * Installs one language's personal word counts, pair tables and up to three predictors into the
 * shared ResidentDictionaries holder when invoked as a function. It first takes the pending learns
 * recorded under its journal value. It stops if that take returns null or if the configured
 * language no longer equals lang. Otherwise it builds the primary, secondary and tertiary tables
 * and predictors, replaying the pending learns into each one. It then acknowledges the journal,
 * hands the primary predictor to onReady, traces row tallies and stale words, and logs a summary
 * line.
 */
package com.talrotix.keyboard.ime

import android.util.Log
import com.talrotix.keyboard.data.UserBigram
import com.talrotix.keyboard.data.UserWord
import com.talrotix.keyboard.engine.BigramTable
import com.talrotix.keyboard.engine.DecodeTrace
import com.talrotix.keyboard.engine.KeyboardGeometry
import com.talrotix.keyboard.engine.LoadedDictionary
import com.talrotix.keyboard.engine.WordPredictor
import com.talrotix.keyboard.settings.KeyboardConfig
import com.talrotix.keyboard.settings.LanguageMode
import java.util.concurrent.ConcurrentHashMap

/**
 * Installs the freshly read user rows and the predictors built on them, replaying the learns taken
 * from the journal at [journal]. Nothing is installed if the configured language changed meanwhile.
 */
internal class DictionaryInstall(private val dictionaries: ResidentDictionaries, private val journal: Int, private val lang: String, private val config: () -> KeyboardConfig, private val userRows: List<UserWord>, private val detectLang: String?, private val extraLang: String?, private val pairRows: List<UserBigram>, private val dict: LoadedDictionary, private val bigrams: BigramTable, private val geometry: () -> KeyboardGeometry, private val altRows: List<UserWord>, private val altPairRows: List<UserBigram>, private val alt: Pair<LoadedDictionary, BigramTable>?, private val extraRows: List<UserWord>, private val extraPairRows: List<UserBigram>, private val extra: Pair<LoadedDictionary, BigramTable>?, private val onReady: (WordPredictor) -> Unit, private val read: Map<String, ResidentDictionaries.UserRows>, private val onStale: () -> Unit, private val strokes: Boolean) : () -> Unit {
    override fun invoke() {
        // A null result ends the install before any field of dictionaries is touched; the returned
        // list is replayed into every predictor built below.
        val pending = dictionaries.learnJournal.take(journal) ?: return
        // The language is read from config() at call time rather than at construction, so a
        // language switch made during loading is caught here.
        if (lang != config().language) return // the dictionary switched while loading — drop
        // Collects the stale words reported by the replay into the primary, secondary and tertiary
        // predictors.
        val stale: MutableList<String> = mutableListOf()
        // If two rows share a word, the later row's frequency wins. For example, ("the",5)
        // followed by ("the",7) leaves map["the"] = 7.
        val counts = ConcurrentHashMap<String, Int>(userRows.size * 2).also { map ->
            userRows.forEach { row: UserWord -> map[row.word] = row.frequency } }
        dictionaries.personalCounts = counts
        dictionaries.learnedCases[lang] = ConcurrentHashMap(dictionaries.casesOf(userRows)) // mirrors personalCounts
        detectLang?.let { lang -> dictionaries.learnedCases[lang] = ConcurrentHashMap(dictionaries.casesOf(altRows)) }
        extraLang?.let { lang -> dictionaries.learnedCases[lang] = ConcurrentHashMap(dictionaries.casesOf(extraRows)) }
        val pairs = dictionaries.pairMap(pairRows)
        dictionaries.personalPairs = pairs
        // The predictor receives the same counts and pairs objects that were just installed as
        // personalCounts and personalPairs.
        val predictor = WordPredictor(dict.trie, bigrams, geometry(), dict.forms,
          counts, pairs, lang, dict.learned
        ).also { strokeApostrophes(it, strokes); stale += replayLearns(counts, lang, pending, it::holdsSpelling) }
        // This is assigned only after strokeApostrophes and the replay have already run on the
        // predictor.
        dictionaries.predictor = predictor
        // The secondary's frequency + pair tables.
        val secondaryCounts = ConcurrentHashMap<String, Int>(altRows.size * 2).also { map ->
            altRows.forEach { row: UserWord -> map[row.word] = row.frequency } }
        dictionaries.secondaryCounts = secondaryCounts
        val secondaryPairs = dictionaries.pairMap(altPairRows)
        dictionaries.secondaryPairs = secondaryPairs
        dictionaries.secondaryLanguage = detectLang
        // The secondary predictor is null when no alternate dictionary was loaded.
        dictionaries.secondaryPredictor = alt?.let { (d, b) ->
          WordPredictor(d.trie, b, geometry(), d.forms,
            secondaryCounts, secondaryPairs, detectLang ?: "", d.learned
          ).also { strokeApostrophes(it, strokes); stale += replayLearns(secondaryCounts, it.language, pending, it::holdsSpelling) }
        }
        // The tertiary's frequency + pair tables.
        val extraCounts = ConcurrentHashMap<String, Int>(extraRows.size * 2).also { map ->
            extraRows.forEach { row: UserWord -> map[row.word] = row.frequency } }
        dictionaries.extraCounts = extraCounts
        val extraPairs = dictionaries.pairMap(extraPairRows)
        dictionaries.extraPairs = extraPairs
        // Without a tertiary dictionary there is no tertiary language and no tertiary predictor.
        dictionaries.extraLanguage = extra?.let { extraLang }
        // The tertiary predictor is null whenever extra is null.
        dictionaries.extraPredictor = extra?.let { (d, b) ->
          WordPredictor(d.trie, b, geometry(), d.forms,
            extraCounts, extraPairs, extraLang ?: "", d.learned
          ).also { strokeApostrophes(it, strokes); stale += replayLearns(extraCounts, it.language, pending, it::holdsSpelling) }
        }
        // The install is acknowledged whether or not the replay found anything to heal.
        dictionaries.learnJournal.installed(journal)
        // Only the primary predictor is handed to onReady, and only after the journal has been
        // acknowledged.
        onReady(predictor)
        // Writes one trace line for each language read.
        read.forEach { (c, u) ->
            DecodeTrace.log { "  userdict rows lang=" + c + " " + u.tally }
        }
        if (pending.isNotEmpty()) DecodeTrace.log { "  userdict install replay learns=" + pending.size }
        // Stale words found by the replay are reported after the swap.
        if (stale.isNotEmpty()) {
            // Joins the stale words with commas and tags them src=install.
            DecodeTrace.log { "  userdict stale words=" + stale.joinToString(separator = ",") + " src=install" }
            onStale()
        }
        // The tertiary name is read back from dictionaries, so it appears only when a tertiary
        // dictionary was installed. The ", no primary" suffix is added only in FOLLOW mode.
        Log.i("TalrotixIME", "dictionary ready [" + lang + "]: " + dict.trie.wordCount + " words, " + bigrams.size + " bigrams, " + dict.forms.size + " display forms" + (detectLang?.let { ", auto-detect vs $it" } ?: "") + (dictionaries.extraLanguage?.let { " and $it" } ?: "") + (if (config().languageMode == LanguageMode.FOLLOW) ", no primary" else ""))
    }
}
