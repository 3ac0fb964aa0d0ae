package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A learned category for one merchant key (Categorizer.key). */
@Entity(tableName = "rules") data class Rule(@PrimaryKey val merchantKey: String, val category: String)
