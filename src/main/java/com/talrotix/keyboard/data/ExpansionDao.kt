/*
 * Room access to expansion rows, read all sorted by trigger then position, with assign replacing
 * one trigger's targets in a single transaction by deleting its rows before inserting the new
 * ones.
 */
package com.talrotix.keyboard.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ExpansionDao {

    @Query("SELECT * FROM expansion ORDER BY `trigger`, position")
    fun all(): List<Expansion>

    @Query("DELETE FROM expansion WHERE `trigger` = :trigger")
    fun deleteByTrigger(trigger: String)

    @Insert
    fun insert(rows: List<Expansion>)

    /** Replaces the trigger's targets; their order becomes their positions. */
    @Transaction
    fun assign(trigger: String, targets: List<String>) {
        deleteByTrigger(trigger)
        // An empty list therefore just removes the trigger; the old rows must go first, since
        // reused positions would clash on the (trigger, position) key.
        if (targets.isEmpty()) return
        insert(targets.mapIndexed { position, target -> Expansion(trigger, position, target) })
    }
}
