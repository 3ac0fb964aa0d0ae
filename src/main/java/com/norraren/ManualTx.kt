package com.norraren

import androidx.room.Entity
import androidx.room.PrimaryKey

/** An entry added by hand; TxDao.duplicates counts it when checking for duplicates. */
@Entity(tableName = "manualtx")
data class ManualTx(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val amount: Long,
    val type: TxType,
    val ts: Long,
)
