/*
 * Derives the runway figures from month-to-date totals and today's date, then passes them to
 * AnalysisRunwayContent inside a translucent card.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun LazyItemScope.AnalysisRunwayItem(
    today: LocalDate,
    stats: MonthStats,
    month: YearMonth,
    ink: Ink,
) {
  // Integer division, e.g. 1500 spent by day 10 gives 150.
  val perDay: Long = stats.expense / today.dayOfMonth.coerceAtLeast(1)
  // On the last day 31 - 31 = 0 is raised to 1, so the allowance division never divides by zero.
  val daysLeft: Int = (month.lengthOfMonth() - today.dayOfMonth).coerceAtLeast(1)
  val safeLeft: Long? = if (stats.income > 0) ((stats.income - stats.savings -
      stats.expense).coerceAtLeast(0L) / daysLeft) else null
  // Assumes the current pace holds all month, e.g. 150 × 31 = 4650.
  val proj: Long = perDay * month.lengthOfMonth()
  Card(
      colors = CardDefaults.cardColors(containerColor =
      MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)),
  ) {
    AnalysisRunwayContent(safeLeft, ink, daysLeft, month, perDay, stats, proj)
  }
}
