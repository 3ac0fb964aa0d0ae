/*
 * Handles a broadcast by waiting three seconds off the main thread, then running the import into
 * AppDb, then the budget check, then the widget refresh.
 */
package com.norraren

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Fires when an SMS arrives; imports it into the ledger. */
class SmsReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // goAsync keeps the broadcast open after onReceive returns; the finish call in the finally
        // block closes it once, even when a step fails.
        val pending = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Wait a few seconds before reading the inbox.
                delay(3000)
                val dao = AppDb.get(ctx).dao()
                SmsImporter.import(ctx, dao)
                BudgetAlerts.check(ctx, dao)
                SafeWidget.refresh(ctx)
            } catch (e: Exception) {
                // A failing step skips the steps after it, and the error is only logged.
                Log.w("Norraren", "SMS import failed", e)
            } finally {
                pending.finish()
            }
        }
    }
}
