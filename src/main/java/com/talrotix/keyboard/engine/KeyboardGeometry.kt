package com.talrotix.keyboard.engine

import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType
import kotlin.math.sqrt

/**
 * The board the decoder measures against: the centre of each letter's key, indexed by the
 * [alphabet]'s codes, in key units (x in key widths, y in row heights), NaN where the board has no
 * key. Taps and swipe points come in the same units, so a distance of 1 is one key: a point (x, y)
 * in the units of the key boxes the board was built from is (x / [unitW], y / [unitH]).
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
        /**
         * The board of a layout's [keys]: every CHAR key whose output is one letter of [alphabet], at
         * its box in [boxes] (left, top, width, height in any one unit; by default the keys' own board
         * fractions), measured in the median letter key's width and height.
         */
        fun of(keys: List<Key>, alphabet: Alphabet,
               boxes: List<FloatArray> = keys.map { floatArrayOf(it.x, it.y, it.w, it.h) }): KeyboardGeometry {
            val letters = keys.indices.filter {
                keys[it].type == KeyType.CHAR && keys[it].output.length == 1 &&
                    alphabet.isLetter(keys[it].output[0].lowercaseChar())
            }
            val unitW = letters.map { boxes[it][2] }.sorted().getOrNull(letters.size / 2) ?: 1f
            val unitH = letters.map { boxes[it][3] }.sorted().getOrNull(letters.size / 2) ?: 1f
            val xs = FloatArray(alphabet.size) { Float.NaN }
            val ys = FloatArray(alphabet.size) { Float.NaN }
            for (i in letters) {
                val code = alphabet.codeOf(keys[i].output[0].lowercaseChar())
                xs[code] = (boxes[i][0] + boxes[i][2] / 2f) / unitW
                ys[code] = (boxes[i][1] + boxes[i][3] / 2f) / unitH
            }
            return KeyboardGeometry(alphabet, xs, ys, unitW, unitH)
        }
    }
}
