package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

/** The learned pairs, table `user_bigrams` (the columns of [UserBigram]). */
@Dao
interface UserBigramDao {

    @Query("SELECT * FROM user_bigrams WHERE lang = :lang ORDER BY count DESC LIMIT :limit")
    fun topN(lang: String, limit: Int): List<UserBigram>

    @Query("INSERT OR IGNORE INTO user_bigrams (prev, next, lang, count, updatedAt) VALUES (:prev, :next, :lang, 0, :now)")
    fun insertEmpty(prev: String, next: String, lang: String, now: Long)

    /** The count never drops below zero. */
    @Query("UPDATE user_bigrams SET count = MAX(count + :delta, 0), updatedAt = :now WHERE prev = :prev AND next = :next AND lang = :lang")
    fun addTo(prev: String, next: String, lang: String, delta: Int, now: Long)

    /** Adds [delta] to the pair's count; only a positive delta creates a missing row. */
    @Transaction
    fun upsertAdd(prev: String, next: String, lang: String, delta: Int, now: Long) {
        if (delta > 0) insertEmpty(prev, next, lang, now)
        addTo(prev, next, lang, delta, now)
    }
}
