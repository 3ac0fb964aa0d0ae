/*
 * Shows the average spend per weekday for the given month, read from the transaction state and
 * drawn in the expense color.
 */
package com.norraren

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.LocalDate
import java.time.YearMonth

@Composable
internal fun AnalysisWeekdayItem(month: YearMonth, today: LocalDate?, c: Ink, txs: State<List<Tx>>) {
    Section("Spending by Day of Week") {
        val list = txs.value
        // today!! throws when today is null, so callers must pass a date.
        Weekdays(weekdayAverages(list, month, today!!), c.expense)
        Muted("Average spend per day of the week. Egypt's weekend is Fri/Sat.")
    }
}
