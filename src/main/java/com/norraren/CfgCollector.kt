package com.norraren

import kotlinx.coroutines.flow.FlowCollector

/** Converts each upstream row list to a [Cfg] and forwards it to [downstream]. */
class CfgCollector(
    private val downstream: FlowCollector<Cfg>,
) : FlowCollector<List<*>> {
    // Build the app config from the incoming rows, then emit it.
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: List<*>) = downstream.emit(cfgOf(value as List<Nothing>))
}
