/*
 * Compares this month's spending per category against its budget limit, keeping the highest alert
 * level already sent in shared preferences so each level notifies once per category per month.
 */
package com.norraren

import android.content.Context
import java.time.YearMonth

/** Alerts when a category's month-to-date spend crosses 80% or 100% of its budget. */
object BudgetAlerts {
    suspend fun check(ctx: Context, dao: TxDao) {
        val budgets = dao.budgetsOnce().associate { it.category to it.limitMinor }
        if (budgets.isEmpty()) return
        val ym = YearMonth.now()
        val spent = monthStats(dao.allOnce(), ym).byCategory.toMap()
        val prefs = ctx.getSharedPreferences("alerts", Context.MODE_PRIVATE)
        for ((cat, limit) in budgets) {
            val s = spent[cat] ?: 0L
            // The 80% test stays in integers: limit 1000 and spent 800 give 8000 >= 8000, so level
            // 1.
            val level = when { s >= limit -> 2; s * 10 >= limit * 8 -> 1; else -> 0 }
            val key = "${ym}|$cat"
            val last = prefs.getInt(key, 0)
            // Only a rise notifies, and a new month makes a new key that starts at 0.
            if (level > last) {
                prefs.edit().putInt(key, level).apply()
                Notifier.send(ctx, key.hashCode(),
                    if (level == 2) "$cat budget exceeded: ${money(s)} / ${money(limit)}"
                    else "$cat is at 80% of budget: ${money(s)} / ${money(limit)}")
            }
        }
    }
}
