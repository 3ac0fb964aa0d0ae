/*
 * Wraps the net-worth breakdown in a list item under a Net worth section.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.PlanNetWorthItem(cash: Long, assetTotal: Long, owed: Long) {
    Section("Net worth") { PlanNetWorthContent(cash, assetTotal, owed) }
}
