package com.talrotix.keyboard.data

import androidx.room.Entity

/**
 * One expansion: a trigger and one of its targets.
 *
 * A trigger may have several targets; `position` is their order.
 */
@Entity(tableName = "expansion", primaryKeys = ["trigger", "position"])
data class Expansion(
    val trigger: String,
    val position: Int,
    val target: String,
)
