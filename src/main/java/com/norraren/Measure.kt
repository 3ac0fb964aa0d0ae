package com.norraren

/** Aggregate measures, each with its display label. */
enum class Measure(
    val label: String,
) {
    /**
     * Declaration order sets ordinal and values() order; reordering changes both.
     */
    TOTAL("Total"),

    COUNT("Count"),

    AVG("Average"),

    MAX("Largest"),
}
