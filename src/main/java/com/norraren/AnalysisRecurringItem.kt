/*
 * Lists the recurring charges that recurring() detects in the current transaction list for the
 * given month. Each row shows the merchant, the approximate day and the typical amount. A row is
 * tinted with the savings color when paidThisMonth is set, and otherwise gets Color.Unspecified.
 * Tapping a row stores that merchant's matching facts in the shared drillDown state.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.YearMonth

/**
 * Recurring Bills & Subscriptions — detected regular subscriptions with their typical amount,
 * highlighted when already paid this month. Tapping a row opens the merchant's history.
 */
internal class AnalysisRecurringItem(
    private val now: YearMonth,
    private val txs: State<List<Tx>>,
    private val all: List<Fact>,
    private val drillDown: MutableState<DrillDownTarget?>,
    private val c: Ink,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("Recurring Bills & Subscriptions") {
            // Runs again on every recomposition and rereads txs.value, so the list of
            // subscriptions follows changes to the transactions.
            val subs = recurring(txs.value, now)
            if (subs.isEmpty()) Muted("No regular subscriptions detected yet.")
            subs.forEach { sub ->
                val matchFacts = all.filter { it.tx.merchant.contains(sub.merchant, ignoreCase = true) }
                Row(Modifier.fillMaxWidth().clickable {
                    drillDown.value = DrillDownTarget(
                        title = "Subscription: ${sub.merchant}",
                        caption = "History of recurring bill ${sub.merchant} (~day ${sub.day})",
                        rows = matchFacts
                    )
                }.padding(vertical = 2.dp)) {
                    Row2("${sub.merchant} · ~day ${sub.day} →", money(sub.typicalMinor),
                        if (sub.paidThisMonth) c.savings else Color.Unspecified)
                }
            }
        }
    }
}
