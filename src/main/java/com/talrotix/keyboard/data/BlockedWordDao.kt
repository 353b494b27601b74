package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Query

/** Words the user blocked from suggestions, table `blocked_words` (word, lang, blockedAt). */
@Dao
interface BlockedWordDao {

    @Query("INSERT OR REPLACE INTO blocked_words (word, lang, blockedAt) VALUES (:word, :lang, :at)")
    fun block(word: String, lang: String, at: Long)

    @Query("SELECT word FROM blocked_words")
    fun allWords(): List<String>

    @Query("SELECT word FROM blocked_words WHERE lang = :lang")
    fun wordsForLanguage(lang: String): List<String>
}
