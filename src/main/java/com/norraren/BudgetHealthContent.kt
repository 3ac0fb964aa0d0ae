/*
 * Builds a 50/30/20 budget card for one month. Spending per category in stats.byCategory is summed
 * into needs and wants using the two category sets, then shown as a three-part bar and as
 * percentages. Below that, three clickable rows each write a DrillDownTarget into the shared
 * drillDown state. That target holds the facts from all that match the month and the row's rule,
 * so whatever observes drillDown can open the detail view.
 */
package com.norraren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.YearMonth

// ── 50/30/20 rule ─────────────────────────────────────────────────────────────
private val NeedsCats = setOf("Groceries", "Bills", "Health", "Education", "Transport", "Fees")
/**
 * A category in neither set counts toward neither needs nor wants, so the two sums can add up to
 * less than total spending.
 */
private val WantsCats = setOf("Food", "Shopping", "Entertainment")

/**
 * Acts as a composable lambda over a ColumnScope; its only side effect is writing drillDown when a
 * row is clicked.
 */
internal class BudgetHealthContent(
    private val stats: MonthStats,
    private val ink: Ink,
    private val all: List<Fact>,
    private val month: YearMonth,
    private val drillDown: MutableState<DrillDownTarget?>,
) : @Composable (ColumnScope) -> Unit {
    // The whole card is recomputed from the constructor values on each composition.
    @Composable
    private fun InvokeImpl(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text("50 / 30 / 20 Budget Health", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            val needs = stats.byCategory
                .filter { it.first in NeedsCats }.sumOf { it.second }
            val wants = stats.byCategory
                .filter { it.first in WantsCats }.sumOf { it.second }
            // The divisor is the larger of income and expense, so overspending cannot push the
            // shares past 100%; e.g. income 1000, expense 1500, needs 900 gives 60%.
            val income = stats.income.coerceAtLeast(stats.expense)
            if (income > 0) {
                val needsPct   = (needs  * 100 / income).toInt()
                val wantsPct   = (wants  * 100 / income).toInt()
                // Unlike the other two shares, the savings share divides by raw income, and it is
                // 0 when no income is recorded.
                val savePct    = if (stats.income > 0) (stats.savings * 100 / stats.income).toInt() else 0
                // Visual bar
                Row(Modifier.fillMaxWidth().height(14.dp)) {
                    // Each fraction is clamped so the three always sum to 1; e.g. needs 600 and
                    // wants 500 of 1000 give 0.6, then 0.4 instead of 0.5, and a remainder of 0.
                    val nF = (needs.toFloat() / income).coerceIn(0f, 1f)
                    val wF = (wants.toFloat() / income).coerceIn(0f, 1f - nF)
                    // This segment is the share left after needs and wants, not the recorded
                    // savings.
                    val sF = (1f - nF - wF).coerceAtLeast(0f)
                    // Zero segments are skipped, and any segment shown gets a weight of at least
                    // 0.01 so it stays visible.
                    if (nF > 0f) Box(Modifier.weight(nF.coerceAtLeast(0.01f)).fillMaxHeight().background(ink.expense))
                    if (wF > 0f) Box(Modifier.weight(wF.coerceAtLeast(0.01f)).fillMaxHeight().background(ink.warn))
                    if (sF > 0f) Box(Modifier.weight(sF.coerceAtLeast(0.01f)).fillMaxHeight().background(ink.savings))
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    // Needs and wants turn to warning colours at 5 points over their targets.
                    Text("Needs: $needsPct% (tgt 50%)", style = MaterialTheme.typography.bodySmall,
                        color = if (needsPct > 55) ink.alert else Color.Unspecified)
                    Text("Wants: $wantsPct% (tgt 30%)", style = MaterialTheme.typography.bodySmall,
                        color = if (wantsPct > 35) ink.warn else Color.Unspecified)
                    Text("Saved: $savePct% (tgt 20%)", style = MaterialTheme.typography.bodySmall,
                        color = ink.savings)
                }
            } else Muted("No income recorded this month. Add income to see 50/30/20 balance.")
            HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))
            Row(modifier = Modifier.fillMaxWidth().clickable {
                // The list is filtered from all facts when the row is clicked, not from stats, so
                // it shows individual transactions rather than category totals.
                val facts = all.filter { it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category in NeedsCats }
                drillDown.value =
                    DrillDownTarget("Essentials (Needs)", "Groceries, Bills, Health, Transport · ${money(needs)} in $month", facts)
            }) { Row2("Essentials (Needs) →", money(needs)) }
            Row(modifier = Modifier.fillMaxWidth().clickable {
                val facts = all.filter { it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category in WantsCats }
                drillDown.value =
                    DrillDownTarget("Discretionary (Wants)", "Food, Shopping, Entertainment · ${money(wants)} in $month", facts)
            }) { Row2("Discretionary (Wants) →", money(wants)) }
            Row(modifier = Modifier.fillMaxWidth().clickable {
                // Every fact of SAVINGS type in the month is included, whatever its category.
                val facts = all.filter { it.month == month && it.tx.type == TxType.SAVINGS }
                drillDown.value = DrillDownTarget("Savings", "Savings moves for $month", facts)
            }) { Row2("Savings Rate →", if (stats.income > 0) "${stats.savings * 100 / stats.income}% of income" else "0%", ink.savings) }
        }
    }

    // Makes instances callable as a composable; the ColumnScope is passed on to InvokeImpl.
    @Composable
    override fun invoke(columnScope: ColumnScope) = InvokeImpl(columnScope)
}
