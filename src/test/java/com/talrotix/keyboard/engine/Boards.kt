/*
 * Parses the qwerty layout asset into a geometry and loads the English word list with optional
 * merged user words, blocked words and spelling swaps. It then builds a WordPredictor from a
 * loaded dictionary's trie, forms and learned data, plus a geometry, pair counts and a bigram
 * table.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.layout.LayoutLoader
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap

/** Test fixtures from the app's assets: the qwerty board and the English list. */
internal object Boards {
    fun qwerty(): KeyboardGeometry {
        val layout = LayoutLoader.load(RuntimeEnvironment.getApplication().assets, "layouts/qwerty.json")
        return KeyboardGeometry.of(layout.keys, layout.alphabet)
    }

    fun english(merge: List<Pair<String, Int>> = emptyList(), blocked: Set<String> = emptySet(),
                swaps: Map<String, String> = emptyMap()): LoadedDictionary =
        RuntimeEnvironment.getApplication().assets.open("dictionaries/en_wordlist.txt").bufferedReader().use {
            DictionaryLoader.load(it, merge, blocked, swaps, Alphabet.LATIN, emptyMap())
        }

    fun predictor(d: LoadedDictionary, g: KeyboardGeometry, pairs: ConcurrentHashMap<String, Int> = ConcurrentHashMap(),
                  bigrams: BigramTable = BigramTable.EMPTY) =
        WordPredictor(d.trie, bigrams, g, d.forms, ConcurrentHashMap(), pairs, "en", d.learned)
}
