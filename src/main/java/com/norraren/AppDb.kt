/*
 * Declares the Room database over eight entity tables at schema version 5 and hands out one shared
 * instance per process.
 */
package com.norraren

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [Tx::class, Budget::class, Balance::class, Asset::class, Rule::class, Goal::class, Setting::class, ManualTx::class],
    version = 5, exportSchema = false,
)
abstract class AppDb : RoomDatabase() {
    abstract fun dao(): TxDao

    companion object {
        @Volatile private var inst: AppDb? = null
        /**
         * Checks the volatile field, then rechecks under the lock, so concurrent first calls build
         * only one database.
         */
        fun get(ctx: Context): AppDb = inst ?: synchronized(this) {
            inst ?: Room.databaseBuilder(ctx.applicationContext, AppDb::class.java, "norraren.db")
                .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                .build().also { inst = it }
        }
    }
}
