package com.norraren

/**
 * Subtitle defaults to null, so callers may omit it.
 */
data class DrillDownTarget(val title: String, val subtitle: String? = null, val facts: List<Fact>)
