package com.norraren

/**
 * Caption defaults to null, so callers may omit it.
 */
data class DrillDownTarget(val title: String, val caption: String? = null, val rows: List<Fact>)
