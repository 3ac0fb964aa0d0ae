package com.norraren

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** A cold flow that re-emits [source]'s rows as an app-wide [Cfg]. */
class CfgFlow(
    private val source: Flow<List<Setting>>,
) : Flow<Cfg> {
    // Collect the upstream rows, mapping each emission to a Cfg before handing it to the downstream collector.
    override suspend fun collect(collector: FlowCollector<Cfg>) = source.collect(CfgCollector(collector))
}
