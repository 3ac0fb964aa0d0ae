/*
 * Room table giving each category one spending limit in minor units.
 */
package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "budgets") data class Budget(@PrimaryKey val category: String, val limitMinor: Long)
