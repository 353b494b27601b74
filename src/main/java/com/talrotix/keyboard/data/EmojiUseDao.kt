package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface EmojiUseDao {

    @Query("SELECT * FROM emoji_uses ORDER BY count DESC, updatedAt DESC LIMIT :limit")
    fun topN(limit: Int): List<EmojiUse>

    @Query("INSERT OR IGNORE INTO emoji_uses (emoji, count, updatedAt) VALUES (:emoji, 0, :now)")
    fun insertEmpty(emoji: String, now: Long)

    @Query("UPDATE emoji_uses SET count = MAX(count + :delta, 0), updatedAt = :now WHERE emoji = :emoji")
    fun addTo(emoji: String, delta: Int, now: Long)

    @Transaction
    fun upsertAdd(emoji: String, delta: Int, now: Long) {
        if (delta > 0) insertEmpty(emoji, now)
        addTo(emoji, delta, now)
    }
}
