package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

/** The learned words of every language, table `user_words` (the columns of [UserWord]). */
@Dao
interface UserWordDao {

    @Query("SELECT * FROM user_words WHERE lang = :lang ORDER BY frequency DESC LIMIT :limit")
    fun topN(lang: String, limit: Int): List<UserWord>

    /** Rows carrying a learned display form. */
    @Query("SELECT * FROM user_words WHERE lang = :lang AND display IS NOT NULL ORDER BY frequency DESC LIMIT :limit")
    fun withCapitals(lang: String, limit: Int): List<UserWord>

    @Query("SELECT * FROM user_words WHERE lang = :lang AND frequency >= :minCount ORDER BY frequency DESC LIMIT :limit")
    fun mergeable(lang: String, minCount: Int, limit: Int): List<UserWord>

    /** Null when the word has no row. */
    @Query("SELECT frequency FROM user_words WHERE word = :word AND lang = :lang")
    fun storedCount(word: String, lang: String): Int?

    /** A null display with zero votes forgets the learned case. */
    @Query("UPDATE user_words SET display = :display, caseVotes = :votes WHERE word = :word AND lang = :lang")
    fun setCase(word: String, lang: String, display: String?, votes: Int)

    @Query("DELETE FROM user_words WHERE word = :word AND lang = :lang")
    fun delete(word: String, lang: String)

    @Query("INSERT OR IGNORE INTO user_words (word, lang, frequency, updatedAt, caseVotes, addedAt) VALUES (:word, :lang, 0, :now, 0, :now)")
    fun insertEmpty(word: String, lang: String, now: Long)

    /** The count never drops below zero, as in memory. */
    @Query("UPDATE user_words SET frequency = MAX(frequency + :delta, 0), updatedAt = :now WHERE word = :word AND lang = :lang")
    fun addTo(word: String, lang: String, delta: Int, now: Long)

    /** Adds [delta] to the word's count; only a positive delta creates a missing row. */
    @Transaction
    fun upsertAdd(word: String, lang: String, delta: Int, now: Long) {
        if (delta > 0) insertEmpty(word, lang, now)
        addTo(word, lang, delta, now)
    }
}
