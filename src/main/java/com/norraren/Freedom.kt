package com.norraren

/** Financial-independence snapshot: what you need vs have vs spend. */
data class Freedom(val avgExpense: Long, val target: Long, val pot: Long) {
    /**
     * Clamped to 0..1; a non-positive target yields 0.
     */
    val progress: Float get() = if (target > 0) (pot.toFloat() / target).coerceIn(0f, 1f) else 0f
    val runwayMonths: Double get() = if (avgExpense > 0) pot.toDouble() / avgExpense else 0.0
}
