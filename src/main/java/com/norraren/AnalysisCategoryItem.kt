/*
 * Shows each spending category from the month's stats in one lazy-list section. Each row receives
 * its amount, the month's total expense and that category's budget. Tapping a row writes a
 * DrillDownTarget into the shared drillDown state, which replaces any target already there.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.YearMonth

/**
 * Where the Money Goes — per-category spending against the month's expense and the category's
 * budget. Tapping a category opens that month's expenses in it.
 */
internal class AnalysisCategoryItem(
    private val s: MonthStats,
    private val budgets: State<Map<String, Long>>,
    private val month: YearMonth,
    private val all: List<Fact>,
    private val drillDown: MutableState<DrillDownTarget?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Section("Where the Money Goes") {
            if (s.byCategory.isEmpty()) Muted("No spending yet.")
            s.byCategory.forEach { (cat, v) ->
                CategoryRow(cat, v, s.expense, budgets.value[cat]) {
                    drillDown.value = DrillDownTarget(
                        title = "Category: $cat",
                        caption = "${money(v)} spent in $month",
                        rows = all.filter { it.month == month && it.tx.type == TxType.EXPENSE && it.tx.category == cat }
                    )
                }
            }
        }
    }
}
