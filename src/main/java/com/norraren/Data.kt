/*
 * Room migrations that step the schema from version 1 to 5 with raw SQL. Each step adds tables or
 * columns. The step from 4 to 5 also removes duplicate SMS rows and rebuilds balances under a
 * composite key. Each object covers one version step, so the steps run in sequence.
 */
package com.norraren

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Existing transactions get a NULL category after this.
        db.execSQL("ALTER TABLE transactions ADD COLUMN category TEXT")
        db.execSQL("CREATE TABLE IF NOT EXISTS rules (merchantKey TEXT NOT NULL, category TEXT NOT NULL, PRIMARY KEY(merchantKey))")
        db.execSQL("CREATE TABLE IF NOT EXISTS budgets (category TEXT NOT NULL, limitMinor INTEGER NOT NULL, PRIMARY KEY(category))")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS balances (account TEXT NOT NULL, kind TEXT NOT NULL, amountMinor INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(account))")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS goals (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, name TEXT NOT NULL, targetMinor INTEGER NOT NULL, monthlyMinor INTEGER NOT NULL, savedMinor INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE IF NOT EXISTS assets (name TEXT NOT NULL, valueMinor INTEGER NOT NULL, PRIMARY KEY(name))")
        // key is backtick-quoted because KEY is an SQL keyword.
        db.execSQL("CREATE TABLE IF NOT EXISTS settings (`key` TEXT NOT NULL, value TEXT NOT NULL, PRIMARY KEY(`key`))")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE transactions ADD COLUMN sender TEXT")
        // each SMS stored once: keep the first row of any smsId, then index it unique
        db.execSQL("DELETE FROM transactions WHERE smsId IS NOT NULL AND id NOT IN (SELECT MIN(id) FROM transactions WHERE smsId IS NOT NULL GROUP BY smsId)")
        // Creating this index would fail while duplicate smsIds remain, so the DELETE must run
        // first. Rows with a NULL smsId are still allowed, because SQLite unique indexes permit
        // repeated NULLs.
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS index_transactions_smsId ON transactions (smsId)")
        // balances are keyed by (account, kind), not account alone
        db.execSQL("CREATE TABLE balances_new (account TEXT NOT NULL, kind TEXT NOT NULL, amountMinor INTEGER NOT NULL, timestamp INTEGER NOT NULL, PRIMARY KEY(account, kind))")
        // SQLite cannot change a primary key in place, so rows are copied into a new table before
        // the old one is dropped and renamed. The copy cannot conflict because account was already
        // unique.
        db.execSQL("INSERT INTO balances_new SELECT account, kind, amountMinor, timestamp FROM balances")
        db.execSQL("DROP TABLE balances")
        db.execSQL("ALTER TABLE balances_new RENAME TO balances")
        // Adds a separate table for manual entries, with columns distinct from transactions.
        db.execSQL("CREATE TABLE IF NOT EXISTS manualtx (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, title TEXT NOT NULL, amount INTEGER NOT NULL, type TEXT NOT NULL, ts INTEGER NOT NULL)")
    }
}
