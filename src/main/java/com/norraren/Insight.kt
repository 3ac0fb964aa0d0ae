package com.norraren

/**
 * A report line: a claim backed by the transactions that prove it.
 */
data class Insight(
    val title: String,
    val detail: String,
    val facts: List<Fact> = emptyList(),
)
