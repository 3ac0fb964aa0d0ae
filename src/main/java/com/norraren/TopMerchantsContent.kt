/*
 * Lists the merchants that topMerchants returns for the month, each with its name, purchase count
 * and total. Tapping a row sets drillDown to a target whose facts are filtered again from all.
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

internal class TopMerchantsContent(
    private val month: YearMonth, private val txs: State<List<Tx>>,
    private val all: List<Fact>, private val drillDown: MutableState<DrillDownTarget?>
) {
    @Composable
    fun ColumnScope.Content() {
        val tm = topMerchants(txs.value, month)
        // With an empty list, the loop below does nothing, so only this message shows.
        if (tm.isEmpty()) Muted("No spending yet.")
        // Each entry splits into name n, total v in minor units passed to money, and count k.
        tm.forEach { (n, v, k) ->
            Row(Modifier.fillMaxWidth().clickable {
                drillDown.value = DrillDownTarget("Merchant: $n",
                    "$k purchases totaling ${money(v)} in $month",
                    all.filter {
                        // Keeps only expense facts from the same month that are not "Own
                        // transfer", and matches merchants by Categorizer.key, so any names with
                        // equal keys fall into one group.
                        it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category != "Own transfer" && Categorizer.key(it.tx.merchant) == Categorizer.key(n)
                    })
            }.padding(vertical = 2.dp)) { Row2("$n · $k× →", money(v)) }
        }
    }
}
