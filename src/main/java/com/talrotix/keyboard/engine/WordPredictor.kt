package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.engine.models.WordCandidate
import com.talrotix.keyboard.engine.models.WordCandidate.Source
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.sqrt

/**
 * One language's decoder and dictionary oracle. It turns taps and swipe paths into ranked words
 * from the key centres of the [KeyboardGeometry], the trie's frequencies, the bundled bigrams and
 * the user's counts and pairs (the live maps the install hands in). Safe for concurrent decodes:
 * the trie is read-only, search state is per call, and the geometry is swapped whole.
 */
class WordPredictor internal constructor(
    internal val trie: Trie,
    private val bigrams: BigramTable,
    geometry: KeyboardGeometry,
    private val forms: Map<String, String>,
    private val counts: ConcurrentHashMap<String, Int>,
    private val pairs: ConcurrentHashMap<String, Int>,
    val language: String,
    val learned: Map<String, DictionaryLoader.LearnedCase>,
) {
    val alphabet: Alphabet get() = trie.alphabet

    @Volatile
    internal var geometry: KeyboardGeometry = geometry
        private set

    /** Heads that join the following word with `'` (`l'amore`). */
    @Volatile var elisionHeads: Set<String> = emptySet()
    /** English `'s` may be formed. */
    @Volatile var possessive: Boolean = false
    /** A tap marked as riding carries an apostrophe after its letter. */
    @Volatile var ridesApostrophes: Boolean = false

    fun setGeometry(geometry: KeyboardGeometry) {
        this.geometry = geometry
    }

    /** A follower word of the previous word, with its merge [score] (higher first). */
    data class NextWord(val word: String, val language: String, val score: Int)

    /** What a decode found: candidates best first, the tapped literal and its score (NaN = not measured). */
    class Decode(
        val candidates: List<WordCandidate>,
        val literal: String,
        val literalScore: Float,
        val pattern: List<Matcher>,
    )

    private fun key(w: String) = AccentFolder.fold(w)
    private fun idOf(w: String) = trie.idOf(key(w))

    fun isWord(w: String): Boolean = idOf(w) >= 0
    fun isWordIgnoringCase(w: String): Boolean = isWord(w.lowercase())
    fun holdsSpelling(w: String): Boolean = isWordIgnoringCase(w)
    fun holdsListSpelling(w: String): Boolean = idOf(w.lowercase()).let { it >= 0 && trie.isListed(it) }

    /** Held in exactly this letter case and these accents. */
    fun holdsExactSpelling(w: String): Boolean {
        val k = key(w.lowercase())
        return trie.idOf(k) >= 0 && (forms[k] ?: k) == w
    }

    /** Some word continues past [p]. */
    fun isLivePrefix(p: String): Boolean = trie.node(key(p.lowercase()))?.kids?.isNotEmpty() == true

    /** Some bundled-list word continues past [p]. */
    fun holdsListPrefix(p: String): Boolean =
        trie.node(key(p.lowercase()))?.kids?.any { it.listBelow } == true

    /** The word's 0..255 frequency byte, -1 when absent. */
    fun frequencyByte(w: String): Int = idOf(w.lowercase()).let { if (it < 0) -1 else trie.frequency(it) }

    fun takesPossessive(w: String): Boolean = possessive && holdsSpelling(w)

    /** The typed [w] is the accent-less spelling of an accented dictionary form. */
    fun leavesAccentsOff(w: String): Boolean {
        val form = forms[w] ?: return false
        return trie.idOf(w) >= 0 && form.lowercase() != w
    }

    /** How well [w] fits this language: its frequency, raised by the user's count. */
    fun momentumScore(w: String): Float {
        val lower = w.lowercase()
        val id = idOf(lower)
        val count = counts[lower] ?: 0
        if (id < 0 && count == 0) return 0f
        val freq = if (id < 0) 0f else (trie.frequency(id) + 1) / 256f
        return freq + ln(1f + count)
    }

    /**
     * Up to [limit] followers of [prev], from the bundled bigrams and, when [userPairs] (the field
     * teaches), from the user's pairs, which rank above every bundled pair.
     */
    fun nextWords(prev: String, limit: Int, userPairs: Boolean): List<NextWord> {
        val prevKey = key(prev.lowercase())
        val found = HashMap<Int, Int>()
        for ((id, boost) in bigrams.successors(trie.idOf(prevKey), limit)) found[id] = boost
        if (userPairs) {
            val head = pairKey(prevKey, "")
            for ((k, n) in pairs) {
                if (n <= 0 || !k.startsWith(head)) continue
                val id = trie.idOf(k.substring(head.length))
                if (id >= 0) found[id] = 256 + n
            }
        }
        val order = NextWordsKeyTieComparator(NextWordsFrequencyTieComparator(NextWordsCountComparator(), this))
        return found.entries.sortedWith(order).take(limit).map { NextWord(display(it.key), language, it.value) }
    }

    /**
     * The correction to apply when a tapped [literal] is committed, or null. [confidence] is the
     * share of the evidence the [tentative] must hold against the literal (0..1): a literal that is
     * no word holds what an exact tap of the rarest word would, and one that is a word with an
     * unmeasured (NaN) score is never corrected.
     */
    fun tapAutocorrect(literal: String, tentative: WordCandidate?, confidence: Float, literalScore: Float): WordCandidate? {
        val t = tentative ?: return null
        if (t.word == literal) return null
        // A tap spelled as typed is written only to put back the accents the literal leaves off.
        if (t.source.spelledAsTyped()) return t.takeIf { it.source == Source.EXACT_TAP && leavesAccentsOff(literal) }
        val against = when {
            !isWord(literal) -> UNKNOWN_WORD
            literalScore.isNaN() -> return null
            else -> literalScore
        }
        val share = if (t.score + against <= 0f) 0f else t.score / (t.score + against)
        return if (share >= confidence) t else null
    }

    /** The word as it is shown and written: its settled learned case, else its listed form. */
    private fun display(id: Int): String {
        val form = trie.word(id).let { forms[it] ?: it }
        return learned[form.lowercase()]?.takeIf { it.votes >= 2 }?.display ?: form
    }

    // ── Decoding ─────────────────────────────────────────────────────────────

    /** Decodes [tokens] (taps and swipes of both thumbs) after the committed [context] words. */
    fun decode(tokens: List<InputToken>, context: List<String>, limit: Int = 8): Decode {
        val g = geometry
        val sorted = tokens.sortedWith(InputTokenStartComparator())
        val pattern = patternOf(sorted, g)
        val rides = BooleanArray(sorted.size) { ridesApostrophes && (sorted[it] as? TapToken)?.rides == true }
        val taps = sorted.filterIsInstance<TapToken>()
        val allTaps = taps.size == sorted.size
        val prev = context.lastOrNull()?.let { key(it.lowercase()) }
        val search = Search(pattern, rides, g, prev, limit, allTaps)
        if (pattern.isNotEmpty()) {
            search.walk(trie.root, 0, 0, -1, 0f, true, 0f, 1f)
            if (allTaps) for (head in elisionHeads) search.elide(head)
        }
        val candidates = search.heap.sortedByScoreDesc().sortedWith(DecodeScoreComparator())
        val literal = if (allTaps) String(CharArray(taps.size) { alphabet.charOf(taps[it].code) }) else ""
        val literalScore = when {
            !allTaps -> Float.NaN
            else -> candidates.firstOrNull { key(it.word.lowercase()) == literal }?.score ?: 0f
        }
        DecodeTrace.log {
            "decode lang=$language taps=[" + taps.joinToString(",", transform = TapStartLabel) + "] " +
                candidates.joinToString(" ", transform = WordCandidateDebugLabel)
        }
        DecodeTrace.log {
            "  search top " + search.visits.withIndex().sortedByDescending { it.value }.take(5)
                .joinToString(" ", transform = SearchSummaryTopFormatter(this))
        }
        if (DecodeTrace.enabled) {
            val riding = taps.filter { ridesApostrophes && it.rides }
            if (riding.isNotEmpty()) DecodeTrace.log { "  riding taps=" + riding.joinToString(",", transform = TapStartLabel) }
            nearMissLine(pattern, g)?.let { line -> DecodeTrace.log { line } }
        }
        return Decode(candidates, literal, literalScore, pattern)
    }

    private inner class Search(
        val pattern: List<Matcher>,
        val rides: BooleanArray,
        val g: KeyboardGeometry,
        val prev: String?,
        limit: Int,
        val allTaps: Boolean,
    ) {
        val heap = CandidateHeap(limit)
        /** Trie steps taken under each first letter code, for the trace. */
        val visits = IntArray(alphabet.size)
        val prevId = prev?.let { trie.idOf(it) } ?: -1
        /** The elision head (with its `'`) spelled before the trie word, "" for none. */
        private var head = ""

        /**
         * Consumes pattern pieces from [piece] on at [node], [depth] letters down under [lead].
         * [cost] sums squared tap distances and scaled path distances; [path] is the swipe path
         * distance and [keep] the contact factor so far.
         */
        fun walk(node: Trie.Node, piece: Int, depth: Int, lead: Int, cost: Float, exact: Boolean, path: Float, keep: Float) {
            if (cost > MAX_COST) return
            if (lead >= 0) visits[lead]++
            if (piece == pattern.size) {
                if (node.id >= 0) {
                    val src = when { !allTaps -> Source.SWIPE; exact -> Source.EXACT_TAP; else -> Source.CORRECTION }
                    emit(node.id, cost, src, path, keep, 1f)
                }
                if (allTaps && depth > 0) complete(node, cost, exact)
                return
            }
            when (val p = pattern[piece]) {
                is Matcher.Anchor -> for (kid in node.kids) {
                    val lead2 = if (lead < 0) kid.code else lead
                    if (kid.code == alphabet.apostrophe && p.code != kid.code) {
                        // A word's apostrophe needs no tap of its own.
                        walk(kid, piece, depth + 1, lead2, cost, false, path, keep)
                        continue
                    }
                    if (allTaps && piece + 1 < pattern.size) transpose(kid, piece, depth, lead2, cost, keep)
                    val d = tapDistance(p, kid.code)
                    if (d > TAP_REACH && kid.code != p.code) continue
                    val same = exact && kid.code == p.code
                    val ride = if (rides[piece]) kid.child(alphabet.apostrophe) else null
                    walk(ride ?: kid, piece + 1, depth + if (ride != null) 2 else 1, lead2, cost + d * d, same, path, keep)
                }
                is Matcher.Segment -> for (kid in node.kids) {
                    if (!g.hasKey(kid.code)) continue
                    if (g.distToCenter(p.resampled[0], p.resampled[1], kid.code) > SWIPE_REACH) continue
                    val codes = IntArray(MAX_SWIPE).also { it[0] = kid.code }
                    swipe(kid, p, piece, depth + 1, if (lead < 0) kid.code else lead, cost, path, keep, codes, 1, 0)
                }
            }
        }

        /** Extends segment [p]'s letters [codes] down the trie while they stay near its path, from point [at] on. */
        private fun swipe(node: Trie.Node, p: Matcher.Segment, piece: Int, depth: Int, lead: Int, cost: Float,
                          path: Float, keep: Float, codes: IntArray, n: Int, at: Int) {
            visits[lead]++
            if (g.distToCenter(p.resampled[62], p.resampled[63], codes[n - 1]) <= SWIPE_REACH) {
                val d = pathDistance(p, codes, n)
                if (d <= MAX_PATH) {
                    val missed = p.contacted.isNotEmpty() && (0 until n).any { !p.contacted[codes[it]] }
                    walk(node, piece + 1, depth, lead, cost + d * d / PATH_SCALE, false, path + d,
                        if (missed) keep * CONTACT_MISS else keep)
                }
            }
            if (n >= MAX_SWIPE) return
            for (kid in node.kids) {
                if (!g.hasKey(kid.code)) {
                    // A word's apostrophe needs no stroke of its own.
                    if (kid.code == alphabet.apostrophe) swipe(kid, p, piece, depth + 1, lead, cost, path, keep, codes, n, at)
                    continue
                }
                val j = if (kid.code == codes[n - 1]) at else approach(p, kid.code, at)
                if (j < 0) continue
                codes[n] = kid.code
                swipe(kid, p, piece, depth + 1, lead, cost, path, keep, codes, n + 1, j)
            }
        }

        /** Two neighbouring taps swapped: [kid] takes tap [piece] + 1 and a child of it tap [piece]. */
        private fun transpose(kid: Trie.Node, piece: Int, depth: Int, lead: Int, cost: Float, keep: Float) {
            val first = pattern[piece] as? Matcher.Anchor ?: return
            val second = pattern[piece + 1] as? Matcher.Anchor ?: return
            if (first.code == second.code || kid.code == first.code) return
            val d1 = tapDistance(second, kid.code)
            if (d1 > TAP_REACH && kid.code != second.code) return
            for (next in kid.kids) {
                val d2 = tapDistance(first, next.code)
                if (d2 > TAP_REACH && next.code != first.code) continue
                walk(next, piece + 2, depth + 2, lead, cost + d1 * d1 + d2 * d2 + TRANSPOSE_COST, false, 0f, keep)
            }
        }

        private fun tapDistance(a: Matcher.Anchor, code: Int): Float =
            g.distToCenter(a.x, a.y, code).let { if (code == a.code && it.isInfinite()) 0f else it }

        /** Completions of the tapped prefix at [node]: its most frequent longer words. */
        private fun complete(node: Trie.Node, cost: Float, exact: Boolean) {
            val found = ArrayList<Int>()
            collect(node, found, 0)
            found.sortByDescending { trie.frequency(it) }
            for (id in found.take(COMPLETIONS)) {
                if (id == node.id) continue
                emit(id, cost, if (exact) Source.COMPLETION else Source.CORRECTION, 0f, 1f, COMPLETION_WEIGHT)
            }
        }

        private fun collect(node: Trie.Node, out: MutableList<Int>, depth: Int) {
            if (node.id >= 0) out += node.id
            if (depth < COMPLETION_DEPTH) for (kid in node.kids) collect(kid, out, depth + 1)
        }

        /** `head'word` candidates: the head's letters tapped first, then a word from the root. */
        fun elide(elision: String) {
            val codes = alphabet.encode(elision) ?: return
            if (pattern.size <= codes.size) return
            var cost = 0f
            var exact = true
            for ((i, c) in codes.withIndex()) {
                val a = pattern[i] as Matcher.Anchor
                val d = tapDistance(a, c)
                if (d > TAP_REACH && c != a.code) return
                cost += d * d
                exact = exact && c == a.code
            }
            var piece = codes.size
            if ((pattern[piece] as Matcher.Anchor).code == alphabet.apostrophe) piece++
            if (piece >= pattern.size) return
            head = "$elision'"
            walk(trie.root, piece, 0, -1, cost, exact, 0f, 1f)
            head = ""
        }

        private fun emit(id: Int, cost: Float, src: Source, path: Float, keep: Float, weight: Float) {
            val lower = trie.word(id)
            val word = display(id)
            val spatial = exp(-cost / (2 * SIGMA * SIGMA))
            val fw = exp((trie.frequency(id) - 255) / FREQ_SCALE)
            val bm = bigrams.multiplier(prevId, id)
            val pb = 1f + PERSONAL * ln(1f + (counts[word] ?: counts[lower] ?: 0).coerceAtLeast(0))
            val pairCount = prev?.let { pairs[pairKey(it, lower)] } ?: 0
            val pbm = 1f + ln(1f + pairCount.coerceAtLeast(0))
            val dist = if (src == Source.SWIPE) path else sqrt(cost / pattern.size)
            val score = spatial * fw * bm * pb * pbm * keep * weight
            heap.offer(WordCandidate(head + word, score, src, language, dist, fw, bm, pb, keep, pbm,
                if (head.isEmpty()) -1 else head.length - 1))
        }
    }

    /** Mean distance of [p]'s 32 points from the ideal path through the key centres of [codes]. */
    private fun pathDistance(p: Matcher.Segment, codes: IntArray, n: Int): Float {
        val g = geometry
        val xs = FloatArray(n) { g.centerX(codes[it]) }
        val ys = FloatArray(n) { g.centerY(codes[it]) }
        val ideal = resample(xs, ys)
        var sum = 0f
        for (i in 0 until 32) {
            val dx = ideal[i * 2] - p.resampled[i * 2]
            val dy = ideal[i * 2 + 1] - p.resampled[i * 2 + 1]
            sum += sqrt(dx * dx + dy * dy)
        }
        return sum / 32f
    }

    /** The first point of [p] from [from] on that comes within reach of [code]'s key, at its closest; -1 if none. */
    private fun approach(p: Matcher.Segment, code: Int, from: Int): Int {
        val g = geometry
        var j = from
        while (j < 32 && g.distToCenter(p.resampled[j * 2], p.resampled[j * 2 + 1], code) > CORRIDOR) j++
        if (j == 32) return -1
        while (j + 1 < 32 && g.distToCenter(p.resampled[j * 2 + 2], p.resampled[j * 2 + 3], code) <
            g.distToCenter(p.resampled[j * 2], p.resampled[j * 2 + 1], code)) j++
        return j
    }

    companion object {
        /** Key of the user's pair overlay: both words folded and lower-cased, joined by a space. */
        fun pairKey(prev: String, next: String): String =
            AccentFolder.fold(prev.lowercase()) + " " + AccentFolder.fold(next.lowercase())

        private const val SIGMA = 0.45f
        private const val TAP_REACH = 1.5f
        private const val SWIPE_REACH = 1.3f
        private const val CORRIDOR = 1.1f
        private const val MAX_PATH = 1.2f
        private const val PATH_SCALE = 0.25f
        private const val MAX_SWIPE = 24
        private const val MAX_COST = 8f
        private const val CONTACT_MISS = 0.8f
        private const val FREQ_SCALE = 40f
        private const val PERSONAL = 0.5f
        private const val COMPLETIONS = 6
        private const val COMPLETION_DEPTH = 8
        private const val COMPLETION_WEIGHT = 0.3f
        private const val TRANSPOSE_COST = 1f
        /** The evidence of a typed word the dictionary lacks: frequency byte 0, tapped exactly. */
        private val UNKNOWN_WORD = exp(-255 / FREQ_SCALE)

        /** Tokens as a pattern: a tap is an anchor, a swipe a segment of 32 points. */
        fun patternOf(tokens: List<InputToken>, g: KeyboardGeometry): List<Matcher> = tokens.map { t ->
            when (t) {
                is TapToken -> Matcher.Anchor(t.code, t.x, t.y)
                is SwipeToken -> Matcher.Segment(
                    resample(t.xs, t.ys),
                    BooleanArray(g.alphabet.size).also { c ->
                        for (k in t.keyContacts) if (k.code in c.indices) c[k.code] = true
                    },
                )
            }
        }

        /** The polyline [xs],[ys] as 32 points evenly spaced along its length, interleaved x,y. */
        fun resample(xs: FloatArray, ys: FloatArray): FloatArray {
            val out = FloatArray(64)
            val n = xs.size
            if (n == 0) return out
            val cum = FloatArray(n)
            for (i in 1 until n) {
                val dx = xs[i] - xs[i - 1]
                val dy = ys[i] - ys[i - 1]
                cum[i] = cum[i - 1] + sqrt(dx * dx + dy * dy)
            }
            val total = cum[n - 1]
            var seg = 0
            for (k in 0 until 32) {
                val at = if (total == 0f) 0f else total * k / 31f
                while (seg < n - 2 && cum[seg + 1] < at) seg++
                val span = if (n == 1) 0f else cum[seg + 1] - cum[seg]
                val f = if (span <= 0f) 0f else ((at - cum[seg]) / span).coerceIn(0f, 1f)
                val nx = if (n == 1) xs[0] else xs[seg] + (xs[seg + 1] - xs[seg]) * f
                val ny = if (n == 1) ys[0] else ys[seg] + (ys[seg + 1] - ys[seg]) * f
                out[k * 2] = nx
                out[k * 2 + 1] = ny
            }
            return out
        }
    }
}
