package com.talrotix.keyboard.engine

import com.talrotix.keyboard.layout.Key
import com.talrotix.keyboard.layout.KeyType

/** Test boards: the qwerty letter rows as layout keys (fractions of the board). */
object Boards {
    fun qwerty(): KeyboardGeometry {
        val keys = ArrayList<Key>()
        listOf("qwertyuiop" to 0f, "asdfghjkl" to 0.05f, "zxcvbnm" to 0.15f).forEachIndexed { row, (letters, x0) ->
            letters.forEachIndexed { i, c ->
                keys += Key("$c", KeyType.CHAR, "$c", "$c", x0 + i * 0.1f, row * 0.25f, 0.1f, 0.25f)
            }
        }
        keys += Key("space", KeyType.SPACE, " ", "", 0.25f, 0.75f, 0.5f, 0.25f)
        return KeyboardGeometry.of(keys, Alphabet.LATIN)
    }
}
