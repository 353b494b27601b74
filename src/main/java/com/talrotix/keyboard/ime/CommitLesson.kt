package com.talrotix.keyboard.ime

import com.talrotix.keyboard.engine.DictionaryLoader

/** What one commit taught, so that [Learner.takeBack] can undo exactly that. Compared by identity. */
class CommitLesson(
    val word: String,
    val lang: String,
    val counted: Boolean,
    val voted: Boolean,
    val caseBefore: DictionaryLoader.LearnedCase?,
    val pair: Pair<String, String>?,
)
