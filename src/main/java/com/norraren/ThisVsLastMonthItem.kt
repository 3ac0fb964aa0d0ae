/*
 * Renders a section comparing each category's spending this month against last month, showing this
 * month's amount and a percentage change. Invoking it inside a LazyItemScope emits the rows.
 * Clicking a row writes a DrillDownTarget into the shared drillDown state.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.time.YearMonth

class ThisVsLastMonthItem(
  private val stats: MonthStats,
  private val lastStats: MonthStats,
  private val all: List<Fact>,
  private val month: YearMonth,
  private val drillDown: MutableState<DrillDownTarget?>,
  private val ink: Ink,
) {

  @Composable operator fun LazyItemScope.invoke() {
    Section("This Month vs Last Month") {
        // Merges both months' category names and removes duplicates, so a category seen in only
        // one month still gets a row.
        val names = (stats.byCategory.map { it.first } + lastStats.byCategory.map { it.first }).distinct()
        if (names.isEmpty()) Muted("No spending yet.")
        names.forEach { n ->
          val a = stats.byCategory.toMap()[n] ?: 0L
          // A missing category counts as 0, so spending only last month gives a=0 and a change of
          // -100.
          val b = lastStats.byCategory.toMap()[n] ?: 0L
          // Integer percent change, truncated: a=150, b=100 gives 50. It is null when last month
          // had nothing.
          val d = if (b > 0) ((a - b) * 100 / b).toInt() else null
          Row(Modifier.fillMaxWidth().clickable {
            // Drill-down lists only this month's expenses in the category, not last month's.
            drillDown.value = DrillDownTarget("Category: $n", "Delta vs last month: ${if (d == null) "new" else "$d%"} (${money(a)})", all.filter { it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category == n })
          }.padding(vertical = 2.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
              Dot(catColor(n)); Text("$n →")
            }
            Text(money(a) + "  ", style = MaterialTheme.typography.bodyMedium)
            val delta = if (d == null) "new" else if (d >= 0) "▲ $d%" else "▼ ${-d}%"
            // Rises use warn, falls use savings, and zero or new stay uncolored.
            val color = if (d == null || d == 0) Color.Unspecified else if (d > 0) ink.warn else ink.savings
            Text(delta, modifier = Modifier.width(64.dp), color = color)
          }
        }
      }
  }
}
