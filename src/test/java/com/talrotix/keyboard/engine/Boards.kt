package com.talrotix.keyboard.engine

/** Test boards. */
object Boards {
    fun qwerty(): KeyboardGeometry {
        val a = Alphabet.LATIN
        val xs = FloatArray(a.size) { Float.NaN }
        val ys = FloatArray(a.size) { Float.NaN }
        listOf("qwertyuiop" to 0.5f, "asdfghjkl" to 1f, "zxcvbnm" to 2f).forEachIndexed { row, (keys, x0) ->
            keys.forEachIndexed { i, c -> xs[a.codeOf(c)] = x0 + i; ys[a.codeOf(c)] = row + 0.5f }
        }
        return KeyboardGeometry(a, xs, ys)
    }
}
