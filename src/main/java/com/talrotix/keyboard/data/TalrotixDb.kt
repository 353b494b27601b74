package com.talrotix.keyboard.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * The app's database. No annotation processor runs: TalrotixDb_Impl creates the schema and hands
 * out the hand-written DAO _Impl classes. Queries block, so callers run them off the main thread.
 */
abstract class TalrotixDb : RoomDatabase() {

    abstract fun userWords(): UserWordDao
    abstract fun userBigrams(): UserBigramDao
    abstract fun blockedWords(): BlockedWordDao
    abstract fun emojiUses(): EmojiUseDao
    abstract fun chordShortcuts(): ChordShortcutDao
    abstract fun expansions(): ExpansionDao

    companion object {
        const val NAME = "talrotix.db"

        @Volatile
        private var instance: TalrotixDb? = null

        /** The process-wide instance, built from the application context. */
        fun get(context: Context): TalrotixDb = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, TalrotixDb::class.java, NAME)
                .build().also { instance = it }
        }
    }
}
