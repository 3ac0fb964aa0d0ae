/*
 * Renders the six-month category breakdown: a color legend built from the category list and split
 * over two rows, then a stacked chart fed the per-month amount maps together with that same
 * category list.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import java.time.YearMonth

@Composable
internal fun AnalysisSixMonthsItem(cats: Pair<List<String>, List<Pair<YearMonth, Map<String, Long>>>>) {
    Section("Six Months by Category") {
        // Color legend: the first three categories, then the rest on a second row.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            cats.first.take(3).forEach { Legend(it, catColor(it)) }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            // With three or fewer categories, drop(3) is empty and this row has no children.
            cats.first.drop(3).forEach { Legend(it, catColor(it)) }
        }
        Stacked(cats.second, cats.first)
    }
}
