/*
 * Builds diagnostic text lines for gesture decoding: near-miss keys per swipe segment, and a
 * per-letter audit of a committed word against the matcher pattern. Both measure distance from
 * each key's center, either to a segment's 32 resampled points or to an anchor's position, through
 * KeyboardGeometry. The commit audit merges tap starts and swipe key entries into one time-sorted
 * touch list and walks the word's letters against it with a cursor that only moves forward. Small
 * helpers flag tight tap bursts as seeded and pick each letter's closest piece, preferring one
 * that contacted the key.
 */
package com.talrotix.keyboard.engine

import com.talrotix.keyboard.engine.models.InputToken
import com.talrotix.keyboard.engine.models.SwipeToken
import com.talrotix.keyboard.engine.models.TapToken
import com.talrotix.keyboard.engine.models.WordCandidate

/** Most near-miss keys listed per piece. */
private const val NEARMISS_PER_PIECE = 6

/** Largest average gap between tap start times for a burst of taps to count as seeded. */
private const val SEEDED_SPAN_MS = 2L

/**
 * For each segment piece, the keys it came within 1.8 of without contacting them: per key, the
 * **least** distance any of the piece's resampled points fell from it, closest first, at most
 * [NEARMISS_PER_PIECE] per piece. Pieces without contacts render as `[-]`. A line is emitted only
 * when some piece actually offers a key.
 */
fun nearMissLine(pattern: List<Matcher>, g: KeyboardGeometry): String? {
    // emitted turns true only once a key is actually printed, so a line made solely of [-] or []
    // entries returns null.
    val sb = StringBuilder("  nearmiss")
    var emitted = false
    for (piece in pattern) {
        if (piece !is Matcher.Segment) continue
        sb.append(' ')
        // Skipping here also keeps contacted[code] below from indexing an empty array.
        if (piece.contacted.isEmpty()) {
            sb.append("[-]")
            continue
        }
        val rejected = ArrayList<Pair<Int, Float>>(4)
        for (code in 0 until g.letterCount) {
            if (piece.contacted[code] || !g.hasKey(code)) continue
            var minD = Float.MAX_VALUE
            // Reads resampled as 32 interleaved x,y pairs, so it needs at least 64 values.
            for (i in 0 until 32) {
                val d = g.distToCenter(piece.resampled[i * 2], piece.resampled[i * 2 + 1], code)
                if (d < minD) minD = d
            }
            if (minD <= 1.8f) rejected.add(code to minD)
        }
        // Sorting ascending puts the closest key first; lists of zero or one entry need no sort.
        if (rejected.size > 1) rejected.sortBy { it.second }
        sb.append('[')
        var kept = 0
        for ((code, d) in rejected) {
            // kept is post-incremented, so with a limit of 6 the seventh key sees kept == 6 and
            // stops the loop.
            if (kept++ >= NEARMISS_PER_PIECE) break
            if (kept > 1) sb.append(' ')
            // The letter is followed directly by its distance cut to one decimal, so 1.27 prints
            // as 1.2.
            sb.append(g.alphabet.charOf(code)).append(((d * 10).toInt() / 10f).toString())
            emitted = true
        }
        sb.append(']')
    }
    if (!emitted) return null
    return sb.toString()
}

/**
 * The audit line for a committed word: for every letter, the piece that came closest to its key
 * (`letter piece:dist@idx`) and how the key was touched: `!` = next in touch order, `=` = repeat of
 * the previous letter, `<` = touched only earlier (backtracked), none = never touched (missing).
 * When every reached letter is missing, the word is flagged as unrelated to the gesture. `gapMs`
 * is shown when non-negative.
 */
fun commitMissLine(
    word: String,
    tokens: List<InputToken>,
    pattern: List<Matcher>,
    g: KeyboardGeometry,
    src: String,
    gapMs: Long,
): String? {
    // Returns null for an empty word or pattern.
    if (word.isEmpty() || pattern.isEmpty()) return null
    // (time, key code, token index) for every key the input touched
    val touches = ArrayList<Triple<Long, Int, Int>>()
    for ((t, token) in tokens.withIndex()) {
        when (token) {
            is TapToken -> touches.add(Triple(token.tStart, token.code, t))
            is SwipeToken -> for (contact in token.keyContacts) {
                touches.add(Triple(contact.tEnter, contact.code, t))
            }
        }
    }
    // Time order lets the cursor walk follow the order keys were touched; sortBy is stable, so
    // equal times keep token order.
    if (touches.size > 1) touches.sortBy { it.first }
    val marks = StringBuilder()
    var reached = 0
    // Index just past the last matched touch.
    var cursor = 0
    var missing = 0
    var back = 0
    var prev = ' '
    for (ch in word) {
        val code = g.alphabet.codeOf(ch)
        // Letters with no code, a code outside the letter range, or no key are skipped entirely:
        // they count toward neither reached nor missing, and prev is not updated.
        if (code < 0 || code >= g.letterCount || !g.hasKey(code)) continue
        val approach = closest(pattern, g, code) ?: continue
        reached++
        marks.append(' ').append(ch).append(approach.piece).append(':')
        marks.append((approach.dist * 100).toInt() / 100f).append('@').append(approach.idx)
        // Only touches at or after the cursor count. For "ab" with touches a then b, a hits index
        // 0, the cursor moves to 1, and b hits index 1.
        val hit = (cursor until touches.size).firstOrNull { touches[it].second == code }
        if (hit != null) {
            marks.append('!')
            cursor = hit + 1
        } else if (ch == prev) {
            marks.append('=')
        } else if (touches.any { it.second == code }) {
            marks.append('<')
            back++
        } else {
            // Never touched at all, so no mark symbol is appended.
            missing++
        }
        prev = ch
    }
    // Empty marks means no letter was reached by any piece.
    if (marks.isEmpty()) return null
    val out = StringBuilder("  commitmiss src=")
    out.append(src)
    out.append(" word=").append(word)
    if (gapMs >= 0L) out.append(" gap=").append(gapMs)
    val notes = ArrayList<String>(2)
    // Seeded means, for example, three taps spanning at most 4 ms, since the limit is
    // SEEDED_SPAN_MS times the number of gaps.
    if (isSeeded(tokens)) notes.add("seeded")
    // For example, 3 reached letters with 3 missing are flagged unrelated.
    if (reached > 0 && missing == reached) notes.add("unrelated")
    if (notes.isNotEmpty()) out.append(" note=").append(notes.joinToString(","))
    out.append(" missing=").append(missing).append(" back=").append(back)
    // Each mark already starts with a space, so marks is appended directly.
    return out.append(marks).toString()
}

/** True for two or more taps whose start times all lie within a tight burst. */
fun isSeeded(tokens: List<InputToken>): Boolean = tokens.size >= 2 &&
    tokens.all { it is TapToken } &&
    tokens.map { it.tStart }.let { it.max() - it.min() } <= SEEDED_SPAN_MS * (tokens.size - 1)

/**
 * Scans every anchor and segment and keeps the best Approach chosen by better(); returns null when
 * the pattern holds neither kind of piece.
 */
private fun closest(pattern: List<Matcher>, g: KeyboardGeometry, code: Int): Approach? {
    var best: Approach? = null
    for ((i, piece) in pattern.withIndex()) when (piece) {
        is Matcher.Anchor -> {
            val hit = piece.code == code
            // An anchor reports point index 0 and counts as contact only when its own code is this
            // letter.
            val d = g.distToCenter(piece.x, piece.y, code)
            best = better(best, Approach(i, 0, d, hit))
        }
        is Matcher.Segment -> {
            var minD = Float.MAX_VALUE
            // idx stays -1 if no distance is below Float.MAX_VALUE, for example when every
            // distance is NaN, and then the segment is ignored.
            var idx = -1
            for (s in 0 until 32) {
                val d = g.distToCenter(piece.resampled[s * 2], piece.resampled[s * 2 + 1], code)
                if (d < minD) {
                    minD = d
                    idx = s
                }
            }
            // The emptiness check comes first, so an empty contacted array means no contact rather
            // than an index error.
            val hit = piece.contacted.isNotEmpty() && piece.contacted[code]
            if (idx >= 0) best = better(best, Approach(i, idx, minD, hit))
        }
        else -> Unit
    }
    return best
}

/**
 * When contact and distance are both equal, a is kept, so the earlier piece in pattern order wins.
 */
private fun better(a: Approach?, b: Approach): Approach = when {
    a == null -> b
    a.contacted != b.contacted -> if (a.contacted) a else b // contact outranks distance
    else -> if (b.dist < a.dist) b else a
}

/** True for the candidate sources that spell the word as typed. */
internal fun WordCandidate.Source.spelledAsTyped(): Boolean =
    this == WordCandidate.Source.EXACT_TAP || this == WordCandidate.Source.COMPLETION

/** True when [nextStart] comes strictly after [cutAt]. */
fun tailResumesFirst(nextStart: Long, cutAt: Long): Boolean = nextStart > cutAt
