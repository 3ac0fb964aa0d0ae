package com.norraren

// User-tunable parameters.
data class Cfg(
    val savingsPct: Int,
    val returnPct: Double,
    val inflationPct: Double,
    val limits: Map<String, Long>,
    val senders: List<String> = emptyList(),
    val ownNames: List<String> = emptyList(),
    val showSms: Boolean = false,
    val fx: Map<String, Double> = FX,
)
