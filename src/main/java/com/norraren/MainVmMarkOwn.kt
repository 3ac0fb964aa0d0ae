package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/**
 * Marks or unmarks this transaction's merchant as a move between own accounts.
 * Marking pins a rule so its transactions land in "Own transfer"; unmarking
 * removes the rule, clears the category and flags each of its transactions
 * with "nopair" before re-running the backfill.
 */
fun MainVm.markOwn(t: Tx, on: Boolean) = viewModelScope.launch {
    // The rule and the merchant matches below must all use this same key.
    val key = Categorizer.key(t.merchant)
    if (on) {
        dao.upsertRule(Rule(key, "Own transfer"))
        dao.setCategoryForMerchant(key, "Own transfer") // every existing tx from it → Own transfer
    } else {
        dao.deleteRule(key)
        dao.setCategoryForMerchant(key, null)
        // Flag every transaction of this merchant so it is not paired again.
        dao.allOnce().filter { Categorizer.key(it.merchant) == key }.forEach {
            // These flags are written before backfill() so that pass sees every one of them.
            dao.upsertSetting(Setting("nopair:${it.id}", "1"))
        }
        backfill()
    }
    // Runs in both branches, after all writes.
    changed()
}
