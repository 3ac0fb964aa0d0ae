package com.norraren

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. The unique smsId stores each SMS once.
 */
@Entity(tableName = "transactions", indices = [Index(value = ["smsId"], unique = true)])
data class Tx(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val amountMinor: Long,            // money in integer minor units
    val currency: String = "EGP",
    val type: TxType,
    val merchant: String,
    val note: String = "",
    val timestamp: Long,              // epoch ms
    val smsId: Long? = null,
    val rawSms: String? = null,
    val category: String? = null,
    val sender: String? = null,
)
