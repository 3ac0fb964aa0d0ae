package com.norraren

/** A savings goal. */
data class Goal(
    val id: Long = 0,
    val name: String,
    val targetMinor: Long,
    val monthlyMinor: Long,
    val savedMinor: Long = 0,
)
