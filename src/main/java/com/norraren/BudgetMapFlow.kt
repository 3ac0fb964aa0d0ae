package com.norraren

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A cold flow that re-emits [source] with its budget rows collected into a category → limit map. */
class BudgetMapFlow(
    private val source: Flow<List<Budget>>,
) : Flow<Map<String, Long>> {
    // Collect the upstream budgets, mapping each emission to the category → limit map before passing it on.
    override suspend fun collect(collector: FlowCollector<Map<String, Long>>) = source.collect(BudgetMapCollector(collector))
}
