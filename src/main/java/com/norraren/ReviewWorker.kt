package com.norraren

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

/** Weekly review: spending of the last 7 days against the 7 before, and the top category. */
class ReviewWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val day = 86_400_000L
        val now = System.currentTimeMillis()
        // Own transfers only move money between the user's accounts, so they are not spending.
        val spend = AppDb.get(applicationContext).dao().allOnce()
            .filter { it.type == TxType.EXPENSE && it.category != "Own transfer" }
        val week = spend.filter { it.timestamp > now - 7 * day && it.timestamp <= now }
        val before = spend.filter { it.timestamp > now - 14 * day && it.timestamp <= now - 7 * day }.sumOf { it.amountMinor }
        val top = week.groupBy { it.category ?: "Other" }.mapValues { (_, l) -> l.sumOf { it.amountMinor } }.maxByOrNull { it.value }
        Notifier.send(applicationContext, 7, "Week review: spent ${money(week.sumOf { it.amountMinor })} EGP " +
            "(previous week ${money(before)})" + (top?.let { ", most on ${it.key} (${money(it.value)})" } ?: ""))
        return Result.success()
    }
}
