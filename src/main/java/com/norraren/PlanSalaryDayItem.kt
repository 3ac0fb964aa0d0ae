/*
 * Wraps the salary-day split in a list item under a Salary-day plan section, passing the split,
 * colors and config through.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.PlanSalaryDayItem(split: Split?, ink: Ink, cfg: State<Cfg>) {
    Section("Salary-day plan") { PlanSalaryDayContent(split, ink, cfg) }
}
