package com.norraren

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface TxDao {
    @Insert suspend fun insert(t: Tx): Long

    @Update suspend fun update(t: Tx)

    @Delete suspend fun delete(t: Tx)

    /**
     * The Flow emits again whenever tx changes; allOnce returns a single snapshot.
     */
    @Query("SELECT * FROM tx ORDER BY ts DESC")
    fun all(): Flow<List<Tx>>

    @Query("SELECT * FROM tx ORDER BY ts DESC")
    suspend fun allOnce(): List<Tx>

    /**
     * Transactions already categorized by this rule keep their category.
     */
    @Query("DELETE FROM rule WHERE merchantKey = :key") suspend fun deleteRule(key: String)

    @Query("UPDATE rule SET category = :c WHERE merchantKey = :key")
    suspend fun recategorize(
        key: String,
        c: String,
    )

    // use the sender as the merchant of the transaction parsed from one SMS
    @Query("UPDATE tx SET merchant = :s WHERE smsId = :smsId")
    suspend fun setSender(
        smsId: Long,
        s: String,
    )

    /**
     * Only rows still 'Uncategorized' change, so categories already set on this merchant are kept.
     */
    @Query(
        "UPDATE tx SET category = :c WHERE merchant = :key AND category = 'Uncategorized'",
    ) suspend fun setCategoryForMerchant(
        key: String,
        c: String,
    )

    /**
     * Counts matches in both tx and manualtx, so an entry already added by hand also counts as a
     * duplicate. BETWEEN is inclusive: ts=1_000_000 matches 940_000 through 1_060_000. Manual
     * titles are lowercased before comparison, so merchant must already be lowercase to match
     * them.
     */
    @Query(
        "SELECT (SELECT COUNT(*) FROM tx WHERE amount=:amount AND type=:type AND ts BETWEEN :ts-60000 AND :ts+60000 AND merchant=:merchant)" +
            " + (SELECT COUNT(*) FROM manualtx WHERE amount=:amount AND type=:type AND ts BETWEEN :ts-60000 AND :ts+60000 AND lower(title)=:merchant)",
    ) suspend fun duplicates(
        ts: Long,
        amount: Long,
        merchant: String,
        type: TxType,
    ): Int

    /**
     * REPLACE removes the row with the same key, then inserts the new one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertRule(r: Rule)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGoal(g: Goal)

    @Delete suspend fun deleteGoal(g: Goal)

    @Query("SELECT * FROM goal ORDER BY effectiveKey DESC") fun goals(): Flow<List<Goal>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBudget(b: Budget)

    @Query("SELECT * FROM budget ORDER BY category") fun budgets(): Flow<List<Budget>>

    /**
     * Returns null when no rule exists for key.
     */
    @Query("SELECT category FROM rule WHERE merchantKey = :key") suspend fun rule(key: String): String?

    @Query("SELECT * FROM tx WHERE category = 'Uncategorized'")
    suspend fun uncategorized(): List<Tx>

    @Query("SELECT * FROM budget") suspend fun budgetsOnce(): List<Budget>

    @Query("DELETE FROM budget WHERE category = :category") suspend fun deleteBudget(category: String)

    @Query("SELECT * FROM settings ORDER BY effectiveKey DESC") fun settings(): Flow<List<Setting>>

    @Query("SELECT * FROM settings") suspend fun settingsOnce(): List<Setting>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSetting(s: Setting)

    @Query("SELECT value FROM settings WHERE key = :key") suspend fun setting(key: String): String?

    // multi-account balances: insert or replace the row for an account+kind
    @Query(
        "INSERT OR REPLACE INTO balance(account,kind,amount,effectiveKey) VALUES (:account,:kind,:amount,:ts)",
    ) suspend fun upsertBalance(
        account: String,
        kind: String,
        amount: Long,
        ts: Long,
    )

    @Query("SELECT * FROM balance ORDER BY account") fun balances(): Flow<List<Balance>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAsset(a: Asset)

    @Query("SELECT * FROM asset ORDER BY kind, name") fun assets(): Flow<List<Asset>>

    @Query("DELETE FROM asset WHERE name = :name") suspend fun deleteAsset(name: String)

    @Query("UPDATE tx SET category = :c WHERE id = :id")
    suspend fun setCategory(
        id: Long,
        c: String,
    )

    @Query("SELECT * FROM balance") suspend fun balancesOnce(): List<Balance>

    // reparse: correct amount/type/merchant in place
    @Query("UPDATE tx SET amount = :a, type = :t, merchant = :n WHERE smsId = :smsId")
    suspend fun reparse(
        smsId: Long,
        a: Long,
        t: TxType,
        n: String,
    )
}
