package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface ChordShortcutDao {

    @Query("SELECT * FROM chord_shortcuts ORDER BY chord")
    fun all(): List<ChordShortcut>

    /** Sets or replaces the chord's text. */
    @Query("INSERT OR REPLACE INTO chord_shortcuts (chord, expansion) VALUES (:chord, :expansion)")
    fun assign(chord: String, expansion: String)
}
