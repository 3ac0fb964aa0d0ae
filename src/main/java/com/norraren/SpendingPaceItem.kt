/*
 * Adds a single lazy-list item whose section shows a two-entry legend above a chart comparing
 * cumulative spending for the given month with the month before.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

/**
 * Cumulative spending this month against last month, with a legend for both lines.
 */
internal fun LazyListScope.SpendingPaceItem(
    month: YearMonth,
    today: LocalDate?,
    c: Ink,
    txs: () -> List<Tx>,
) =
    item {
        Section("Spending Pace vs Last Month") {
            Row(horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                // The legend colours must match the order of the Pace arguments below: expense for
                // the current month and neutral for the previous one.
                Legend("This month", c.expense)
                Legend("Last month", c.neutral)
            }
            // today must be non-null when this item composes. txs() is called again for the
            // previous month rather than reused.
            val cur = cumulative(txs(), month, today!!)
            // minusMonths rolls over the year, so January gives December of the year before.
            val prevMonth = month.minusMonths(1)
            val prev = cumulative(txs(), prevMonth, today)
            Pace(cur, prev, c.expense, c.neutral)
        }
    }
