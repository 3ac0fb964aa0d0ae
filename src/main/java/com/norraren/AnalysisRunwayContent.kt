/*
 * Renders the card body of a month's spending runway, given figures computed by the caller. It
 * shows a positive safe daily allowance when one exists, and otherwise the current daily burn.
 * Below that come the pace and the projected spend, plus the projected month-end balance when
 * income is recorded.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import java.time.YearMonth

@Composable
internal fun ColumnScope.AnalysisRunwayContent(
    safeLeft: Long?,
    ink: Ink,
    daysLeft: Int,
    month: YearMonth,
    perDay: Long,
    stats: MonthStats,
    proj: Long,
) {
  Column(
      modifier = Modifier.padding(16.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text(text = "Safe Spending Runway", fontWeight = FontWeight.Bold, style =
        MaterialTheme.typography.titleMedium)
    // safeLeft is null when there is no income, and 0 once spending has used up income minus
    // savings; both fall back to showing the burn rate.
    if (safeLeft != null && safeLeft > 0) {
      Text(text = "${money(safeLeft)} / day", style =
          MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold,
          color = ink.savings)
      // Turns the enum name into title case, e.g. MARCH becomes "March".
      val monthName: String = month.month.name.lowercase().replaceFirstChar { it.uppercase() }
      Muted("Safe daily allowance for the remaining $daysLeft days of " +
          "$monthName.")
    } else {
      // Alert colour only when income exists and the projected spend exceeds it.
      Text(text = "${money(perDay)} / day burn", style =
          MaterialTheme.typography.headlineSmall,
          color = if (stats.income > 0 && proj > stats.income)
          ink.alert else Color.Unspecified, fontWeight = FontWeight.Bold)
    }
    Row2("Current pace", "${money(perDay)} / day")
    Row2("Month-end projected spend", money(proj))
    if (stats.income > 0) {
      // Example: income 3000, savings 500 and projection 2800 give -300, which is shown in the
      // alert colour.
      val leftAtEnd: Long = stats.income - stats.savings - proj
      Row2("Projected month-end balance", money(leftAtEnd),
          if (leftAtEnd >= 0) ink.savings else ink.alert)
    }
  }
}
