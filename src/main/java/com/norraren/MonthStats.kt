package com.norraren

/** Money totals for one month: income/expense/savings plus a per-category breakdown. */
data class MonthStats(
    val income: Long,
    val expense: Long,
    val savings: Long,
    val byCategory: List<Pair<String, Long>>
) { val left get() = income - expense - savings; val savingsRate get() = if (income > 0) savings.toFloat() / income else 0f }
