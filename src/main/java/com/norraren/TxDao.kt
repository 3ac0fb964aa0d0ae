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
    /** Returns -1 when a row for the same smsId is already stored. */
    @Insert(onConflict = OnConflictStrategy.IGNORE) suspend fun insert(t: Tx): Long

    @Update suspend fun update(t: Tx)

    @Delete suspend fun delete(t: Tx)

    /**
     * The Flow emits again whenever transactions changes; allOnce returns a single snapshot.
     */
    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    fun all(): Flow<List<Tx>>

    @Query("SELECT * FROM transactions ORDER BY timestamp DESC")
    suspend fun allOnce(): List<Tx>

    /**
     * Transactions already categorized by this rule keep their category.
     */
    @Query("DELETE FROM rules WHERE merchantKey = :key") suspend fun deleteRule(key: String)

    // re-tags every transaction whose merchant has this key
    @Query("UPDATE transactions SET category = :c WHERE lower(trim(merchant)) = :key")
    suspend fun recategorize(
        key: String,
        c: String,
    )

    // backfill the sender of the transaction parsed from one SMS
    @Query("UPDATE transactions SET sender = :s WHERE smsId = :smsId")
    suspend fun setSender(
        smsId: Long,
        s: String,
    )

    /**
     * Every row of this merchant key changes; a null category leaves them for backfill.
     */
    @Query(
        "UPDATE transactions SET category = :c WHERE lower(trim(merchant)) = :key",
    ) suspend fun setCategoryForMerchant(
        key: String,
        c: String?,
    )

    /**
     * Counts matches in both transactions and manualtx, so an entry already added by hand also counts as a
     * duplicate. BETWEEN is inclusive: ts=1_000_000 matches 940_000 through 1_060_000. Manual
     * titles are lowercased before comparison, so merchant must already be lowercase to match
     * them.
     */
    @Query(
        "SELECT (SELECT COUNT(*) FROM transactions WHERE amountMinor=:amount AND type=:type AND timestamp BETWEEN :ts-60000 AND :ts+60000 AND merchant=:merchant)" +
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

    @Query("SELECT * FROM goals ORDER BY id DESC") fun goals(): Flow<List<Goal>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertBudget(b: Budget)

    @Query("SELECT * FROM budgets ORDER BY category") fun budgets(): Flow<List<Budget>>

    /**
     * Returns null when no rule exists for key.
     */
    @Query("SELECT category FROM rules WHERE merchantKey = :key") suspend fun rule(key: String): String?

    @Query("SELECT * FROM transactions WHERE category IS NULL AND type = :type")
    suspend fun uncategorized(type: TxType): List<Tx>

    @Query("SELECT * FROM budgets") suspend fun budgetsOnce(): List<Budget>

    @Query("DELETE FROM budgets WHERE category = :category") suspend fun deleteBudget(category: String)

    @Query("SELECT * FROM settings ORDER BY `key` DESC") fun settings(): Flow<List<Setting>>

    @Query("SELECT * FROM settings") suspend fun settingsOnce(): List<Setting>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertSetting(s: Setting)

    @Query("SELECT value FROM settings WHERE key = :key") suspend fun setting(key: String): String?

    // multi-account balances: insert or replace the row for an account+kind, unless a newer one is stored
    // (the inbox is read newest first)
    @Query(
        "INSERT OR REPLACE INTO balances(account,kind,amountMinor,timestamp) SELECT :account,:kind,:amount,:ts WHERE NOT EXISTS (SELECT 1 FROM balances WHERE account=:account AND kind=:kind AND timestamp>:ts)",
    ) suspend fun upsertBalance(
        account: String,
        kind: String,
        amount: Long,
        ts: Long,
    )

    @Query("SELECT * FROM balances ORDER BY account") fun balances(): Flow<List<Balance>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertAsset(a: Asset)

    @Query("SELECT * FROM assets ORDER BY name") fun assets(): Flow<List<Asset>>

    @Query("DELETE FROM assets WHERE name = :name") suspend fun deleteAsset(name: String)

    @Query("UPDATE transactions SET category = :c WHERE id = :id")
    suspend fun setCategory(
        id: Long,
        c: String,
    )

    @Query("SELECT * FROM balances") suspend fun balancesOnce(): List<Balance>

    // reparse: correct amount/type/merchant in place
    @Query("UPDATE transactions SET amountMinor = :a, type = :t, merchant = :n WHERE smsId = :smsId")
    suspend fun reparse(
        smsId: Long,
        a: Long,
        t: TxType,
        n: String,
    )
}
