package com.norraren

import kotlinx.coroutines.flow.FlowCollector

/** Converts each upstream row list to a [Cfg] and forwards it to [downstream]. */
class CfgCollector(
    private val downstream: FlowCollector<Cfg>,
) : FlowCollector<List<Setting>> {
    // Build the app config from the incoming rows, then emit it.
    override suspend fun emit(value: List<Setting>) = downstream.emit(cfgOf(value))
}
