/*
 * Renders the "Detected Patterns & Habits" section as one lazy-list item. When no insights are
 * passed, it builds facts from the observed transaction list, keeps this month's expenses, and
 * shows the first category group plus a digital-payment count. When insights exist, each becomes a
 * card instead. Every tap writes a DrillDownTarget into the shared drillDown state.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth

/**
 * Holds all inputs for one render; only drillDown is written, and only from click handlers.
 */
internal class AnalysisPatternsItem(
    private val insights: List<Insight>,
    private val txs: State<List<Tx>>,
    private val month: YearMonth,
    private val drillDown: MutableState<DrillDownTarget?>,
    private val ink: Ink
) { @Composable fun LazyItemScope.Item() {
    Section("Detected Patterns & Habits") {
        if (insights.isEmpty()) {
            Text("No extreme anomalies found. Here are current month spending habits:")
            val list = txs.value
            // Keyed on the list, so facts are rebuilt only when the transaction list changes, not on
            // every recomposition.
            val allFacts = remember(list) { facts(list) }
            // Keeps facts for the shown month that are expenses, dropping the "Own transfer"
            // category so moving money between own accounts doesn't count as spending.
            val monthFacts = allFacts.filter { it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category != "Own transfer" }
            val total = monthFacts.sumOf { it.tx.amountMinor }
            // A zero total shows the fallback hint instead, which also keeps the percentage below
            // from dividing by zero.
            if (total > 0) {
                // Takes the first group that aggregate returns for the category dimension; nothing
                // is shown when it returns no groups.
                val topCat = aggregate(monthFacts, Dim.CATEGORY).firstOrNull()
                if (topCat != null) {
                    Column(Modifier.fillMaxWidth().clickable {
                        drillDown.value = DrillDownTarget("Primary Expense: ${topCat.label}", "${money(topCat.total)} in $month", topCat.facts)
                    }.padding(horizontal = 0.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                        Text("Primary Expense: ${topCat.label} →", fontWeight = FontWeight.SemiBold)
                        // Multiplies before dividing so whole-number amounts still give a percent,
                        // e.g. 2500 of 10000 gives 2500*100/10000 = 25.
                        Muted("${topCat.label} accounts for ${(topCat.total * 100 / total)}% of spending (${money(topCat.total)}). Tap to drill down.")
                    }
                }
                // Channels mentioning card or transfer count as digital payments
                val digitalCount = monthFacts.count { it.channel.contains("Card") || it.channel.contains("Transfer") }
                Column(Modifier.padding(horizontal = 0.dp, vertical = 4.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Payment Distribution", fontWeight = FontWeight.SemiBold)
                    // Both counts come from the same filtered facts, so the ratio covers only this
                    // month's expenses.
                    Muted("$digitalCount of ${monthFacts.size} transactions were conducted digitally via card or instant transfer.")
                }
            } else { Muted("Add transactions or import SMS to unlock habit insights.") }
        }
        // With an empty list this loop draws nothing, so only the fallback block above appears.
        insights.forEach { insight ->
            Card(Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = 4.dp).clickable {
                drillDown.value = DrillDownTarget(insight.title, insight.detail, insight.facts)
            }, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f))) {
                InsightCardContent(ink, insight)
            }
        }
    }
} }
