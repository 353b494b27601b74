package com.talrotix.keyboard.layout

/** What a key does when pressed. */
enum class KeyType { CHAR, SHIFT, SPACE, BACKSPACE, ENTER, EMOJI, MODE_ALPHA, MODE_SYMBOLS }
