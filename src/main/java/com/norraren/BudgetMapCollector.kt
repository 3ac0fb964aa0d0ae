package com.norraren

import kotlinx.coroutines.flow.FlowCollector

/** Maps each upstream budget list to the category → limit (minor units) map, delegating to [downstream]. */
class BudgetMapCollector(
    private val downstream: FlowCollector<Map<String, Long>>,
) : FlowCollector<List<Budget>> {
    // Project the budget rows into a map (one entry per category) and forward it downstream.
    override suspend fun emit(value: List<Budget>) = downstream.emit(value.associate { it.category to it.limitMinor })
}
