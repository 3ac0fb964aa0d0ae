/*
 * Room table of balances, one row per account and kind pair.
 */
package com.norraren

import androidx.room.Entity

@Entity(tableName = "balances", primaryKeys = ["account", "kind"])
data class Balance(val account: String, val kind: String, val amountMinor: Long, val timestamp: Long)
