/*
 * Shows one clickable row per transaction that biggest returns for the month, with merchant,
 * category and amount. Tapping a row writes a DrillDownTarget into the shared drillDown state,
 * which holds the matching Fact from all or one built from the transaction.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.YearMonth
import java.time.ZoneId

internal class BiggestPurchasesContent(
    private val month: YearMonth, private val txs: State<List<Tx>>,
    private val all: List<Fact>, private val drillDown: MutableState<DrillDownTarget?>
) {
    @Composable
    fun ColumnScope.Content() {
        // Reading txs.value here makes this composable recompose whenever the transaction list
        // state changes.
        biggest(txs.value, month).forEach { t ->
            // Use a stand-in fact when the transaction has no matching analysed fact
            val fact = all.find { it.tx.id == t.id }
                ?: Fact(t, "Purchase", t.sender ?: "Bank", "No card", ZoneId.systemDefault())
            Row(Modifier.fillMaxWidth().clickable {
                // Replaces any target already set, and the fact list always holds exactly one
                // entry.
                drillDown.value = DrillDownTarget(t.merchant,
                    "Amount: ${money(t.amountMinor)} · ${t.category ?: ""}", listOf(fact))
            }.padding(vertical = 2.dp)) { Row2("${t.merchant} · ${t.category ?: ""} →", money(t.amountMinor)) }
        }
    }
}
