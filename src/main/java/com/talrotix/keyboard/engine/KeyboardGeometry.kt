package com.talrotix.keyboard.engine

import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import kotlin.math.sqrt

/**
 * The board the decoder measures against: the centre of each letter's key, indexed by the
 * [alphabet]'s codes, in key units (x in key widths, y in row heights), NaN where the board has no
 * key. Taps and swipe points come in the same units, so a distance of 1 is one key: a point at
 * board fractions (fx, fy) is (fx / [unitW], fy / [unitH]).
 */
class KeyboardGeometry(
    val alphabet: Alphabet,
    private val xs: FloatArray,
    private val ys: FloatArray,
    val unitW: Float = 1f,
    val unitH: Float = 1f,
) {
    val letterCount: Int get() = alphabet.letterCount

    fun hasKey(code: Int): Boolean = code in xs.indices && !xs[code].isNaN()

    fun centerX(code: Int): Float = xs[code]

    fun centerY(code: Int): Float = ys[code]

    /** Distance from ([x], [y]) to the centre of [code]'s key; infinite when there is none. */
    fun distToCenter(x: Float, y: Float, code: Int): Float {
        if (!hasKey(code)) return Float.POSITIVE_INFINITY
        val dx = x - xs[code]
        val dy = y - ys[code]
        return sqrt(dx * dx + dy * dy)
    }

    /** A copy with a key for the apostrophe at [kw] (left, top, width, height in key units). */
    fun withApostropheKey(kw: FloatArray): KeyboardGeometry {
        val a = alphabet.apostrophe
        if (a < 0) return this
        val x = xs.copyOf(alphabet.size)
        val y = ys.copyOf(alphabet.size)
        x[a] = kw[0] + kw[2] / 2f
        y[a] = kw[1] + kw[3] / 2f
        return KeyboardGeometry(alphabet, x, y, unitW, unitH)
    }

    companion object {
        /** The board of a layout's [keys]: every CHAR key whose output is one letter of [alphabet]. */
        fun of(keys: List<Key>, alphabet: Alphabet): KeyboardGeometry {
            val letters = keys.filter { it.type == KeyType.CHAR && it.output.length == 1 && alphabet.isLetter(it.output.lowercase()[0]) }
            val unitW = letters.minOfOrNull { it.w } ?: 1f
            val unitH = letters.minOfOrNull { it.h } ?: 1f
            val xs = FloatArray(alphabet.size) { Float.NaN }
            val ys = FloatArray(alphabet.size) { Float.NaN }
            for (k in letters) {
                val code = alphabet.codeOf(k.output.lowercase()[0])
                xs[code] = (k.x + k.w / 2f) / unitW
                ys[code] = (k.y + k.h / 2f) / unitH
            }
            return KeyboardGeometry(alphabet, xs, ys, unitW, unitH)
        }
    }
}
