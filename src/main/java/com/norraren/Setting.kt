package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

/** One key/value setting; cfgOf turns the list into a Cfg. */
@Entity(tableName = "settings") data class Setting(@PrimaryKey val key: String, val value: String)
