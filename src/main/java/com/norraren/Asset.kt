/*
 * Room table of named assets, each holding a value in minor units.
 */
package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "assets") data class Asset(@PrimaryKey val name: String, val valueMinor: Long)
