package com.norraren

/**
 * A labelled group of facts with every measure precomputed. [value] projects
 * one [Measure].
 */
class Group(val label: String, val facts: List<Fact>) {
    val total = facts.sumOf { it.tx.amountMinor }
    val count = facts.size
    /**
     * Integer division truncates: total 10 over 3 facts gives 3; empty gives 0.
     */
    val avg = if (count > 0) total / count else 0L
    val max = facts.maxOfOrNull { it.tx.amountMinor } ?: 0L

    fun value(m: Measure): Long = when (m) {
        Measure.TOTAL -> total
        Measure.COUNT -> count.toLong()
        Measure.AVG -> avg
        Measure.MAX -> max
    }
}
