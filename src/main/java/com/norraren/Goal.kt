package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A savings goal. */
@Entity(tableName = "goals")
data class Goal(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val name: String,
    val targetMinor: Long,
    val monthlyMinor: Long,
    val savedMinor: Long = 0,
)
