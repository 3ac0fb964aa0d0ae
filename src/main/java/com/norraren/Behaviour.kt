/*
 * Turns a transaction list into spending-behaviour flags and chart series for one calendar month.
 * flags() selects the month's transactions minus "Own transfer". It runs a chain of independent
 * checks, each of which may append a Flag carrying a severity number, and returns them sorted by
 * severity. The chart helpers all start from expenses(). They use today to stop at the days that
 * have elapsed and the zone to assign each timestamp to a local hour, weekday or day.
 */
package com.norraren

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * Converts the epoch-millisecond timestamp into a zoned date-time, so hour, weekday and
 * day-of-month follow the given zone.
 */
private fun Tx.at(zone: ZoneId): ZonedDateTime = Instant.ofEpochMilli(timestamp).atZone(zone)

/**
 * today and zone default to the system clock and zone; passing them explicitly makes the result
 * repeatable for a given input.
 */
fun flags(
    txs: List<Tx>, balances: List<Balance>, cfg: Cfg, now: YearMonth,
    today: LocalDate = LocalDate.now(), zone: ZoneId = ZoneId.systemDefault(),
): List<Flag> {
    val out = mutableListOf<Flag>()
    // Own transfers are dropped here, so none of the checks built on mt or exp see money moved
    // between own accounts.
    val mt = txs.filter { monthOf(it.timestamp) == now && it.category != "Own transfer" }
    val exp = mt.filter { it.type == TxType.EXPENSE }
    val total = exp.sumOf { it.amountMinor }
    // Integer percentage of the month's expense total, truncated: 399 of 1,000 gives 39.
    fun Long.pct() = 100 * this / total
    // days elapsed in the month; the whole month when it is not the current one
    val days = now.lengthOfMonth()
    // If today lies in the judged month, only days up to today count (the 10th gives 10); any
    // other month counts all its days.
    val uptoToday = if (YearMonth.from(today) == now) today.dayOfMonth else days
    // st is computed from the full transaction list, so the income, savings and category checks
    // rely on monthStats' own selection rather than mt.
    val st = monthStats(txs, now)

    if (exp.isNotEmpty()) {
        // late-night purchases (00:00-05:00)
        val night = exp.filter { it.at(zone).hour < 5 }
        if (night.size >= 3) out += Flag(2, "Late-night spending",
            "${night.size} purchases between midnight and 5am (${money(night.sumOf { it.amountMinor })}) — often impulse buys.")

        // many tiny purchases
        val small = exp.filter { it.amountMinor < 10_000 }
        if (small.size >= 10) out += Flag(2, "Small purchases add up",
            "${small.size} purchases under 100 cost ${money(small.sumOf { it.amountMinor })} this month.")

        // one merchant used very often
        exp.groupBy { Categorizer.key(it.merchant) }
            .filter { it.value.size >= 8 && it.value.first().category !in listOf("Bills", "Transport") }
            .forEach { (_, v) -> out += Flag(1, "Frequent: ${v.first().merchant}",
                "${v.size} times this month, ${money(v.sumOf { it.amountMinor })} in total.") }

        // payday splurge: share of spending within 3 days after the largest income
        val pay = mt.filter { it.type == TxType.INCOME }.maxByOrNull { it.amountMinor }
        if (pay != null && exp.size >= 5) {
            // Inclusive window of three days in milliseconds from the income's timestamp, so an
            // expense at the same instant counts.
            val window = pay.timestamp..(pay.timestamp + 3 * 86_400_000L)
            val burst = exp.filter { it.timestamp in window }.sumOf { it.amountMinor }
            // Example: 4,000 spent in the window out of a 10,000 month total gives 40, which is
            // flagged.
            if (burst.pct() >= 40) out += Flag(2, "Payday splurge",
                "${burst.pct()}% of this month's spending happened in the 3 days after your income.")
        }

        // weekend spender: weekend days spend compared with weekday days
        val dow = (1..uptoToday).map { now.atDay(it).dayOfWeek }
        // Friday and Saturday are the days treated as the weekend here, counted only over elapsed
        // days.
        val weDays = dow.count { it == DayOfWeek.FRIDAY || it == DayOfWeek.SATURDAY }
        val wdDays = dow.size - weDays
        // At least 2 weekend and 3 other elapsed days are required, so both averages have a base
        // and wdDays is never zero.
        if (weDays >= 2 && wdDays >= 3) {
            val weSpend = exp.filter { it.at(zone).dayOfWeek.let { d -> d == DayOfWeek.FRIDAY || d == DayOfWeek.SATURDAY } }.sumOf { it.amountMinor }
            val weAvg = weSpend.toDouble() / weDays
            // weDays * weAvg equals weSpend, so this is the rest of the total per other day.
            // Example: 6,000 over 2 weekend days gives 3,000, and 4,000 over 4 other days gives
            // 1,000. The ratio is 3.0, above 1.5, so it is flagged as 3.0×.
            val wkAvg = (total - weDays * weAvg) / wdDays
            if (wkAvg > 0.0 && weAvg > 1.5 * wkAvg)
                out += Flag(1, "Weekend spender",
                    "You spend ${"%.1f".format(weAvg / wkAvg)}× more per day on Fri/Sat than on other days.")
        }

        // same charge twice within 10 minutes (possible double charge)
        exp.sortedBy { it.timestamp }.zipWithNext()
            .filter { (a, b) -> Categorizer.key(a.merchant) == Categorizer.key(b.merchant) &&
                a.amountMinor == b.amountMinor && b.timestamp - a.timestamp <= 10 * 60_000L }
            .take(3)
            .forEach { (a, _) -> out += Flag(3, "Possible double charge",
                "${a.merchant} charged ${money(a.amountMinor)} twice within 10 minutes.") }

        // bank fees
        val fees = exp.filter { it.category == "Fees" }.sumOf { it.amountMinor }
        if (fees > 0) out += Flag(1, "Bank fees",
            "You paid ${money(fees)} in fees this month.")

        // too much cash (hard to track)
        val cash = exp.filter { it.category == "Cash" }.sumOf { it.amountMinor }
        if (cash.pct() >= 15) out += Flag(1, "Cash is hard to track",
            "${cash.pct()}% of spending was ATM cash (${money(cash)}).")

        // money sent to people (P2P)
        val p2p = exp.filter { it.category == "Transfer" }.sumOf { it.amountMinor }
        if (p2p.pct() >= 20) out += Flag(1, "Money sent to people",
            "${money(p2p)} (${p2p.pct()}% of spending) went to other people. Mark transfers to your own accounts so they don't count.")

        // category running hot vs 3-month average for this point in the month
        val prev = (1L..3).map { monthStats(txs, now.minusMonths(it)) }.filter { it.expense > 0 }
        if (prev.isNotEmpty()) {
            for ((cat, v) in st.byCategory) {
                // Averages only over earlier months that had expenses, and a category missing from
                // a month counts as 0.
                val avg = prev.sumOf { it.byCategory.toMap()[cat] ?: 0L } / prev.size
                // Prorates the average to the elapsed part of the month: 30,000 with 10 of 30 days
                // gives 10,000.
                val expected = avg * uptoToday / days
                // Needs both 1.5× the expected amount and more than 50,000 above it. Example:
                // expected 10,000 and actual 70,000 is flagged with 600% more.
                if (expected > 0 && v > 3 * expected / 2 && v - expected > 50_000)
                    out += Flag(2, cat + " is running high",
                        "${money(v)} so far, vs about ${money(expected)} usual by this point (${((v - expected) * 100 / expected)}% more).")
            }
        }
    }

    // spending plus savings above income
    if (st.income > 0 && st.expense + st.savings > st.income)
        out += Flag(3, "Spending more than you earn",
            "Spent and saved ${money(st.expense + st.savings)} against income of ${money(st.income)}" +
                " this month.")

    // no savings for 3 months in a row
    val lastMonths = (1L..2).map { monthStats(txs, now.minusMonths(it)) }
    // Fires only when both previous months had income but no savings and this month also has no
    // savings.
    if (lastMonths.all { it.income > 0 && it.savings == 0L } && st.savings == 0L)
        out += Flag(2, "No savings in 3 months", "Pay yourself first: move money to savings on payday.")

    // credit-card utilization
    balances.filter { it.kind == "CARD" }.forEach { b ->
        val limit = cfg.limits[b.account] ?: return@forEach
        // Integer percent of the limit, taken as limit minus the balance amount and floored at 0.
        // Example: limit 100,000 and amount 15,000 give 85, which is above 80 and so gets severity
        // 3.
        val used = (limit - b.amountMinor).coerceAtLeast(0) * 100 / limit
        if (used > 30) out += Flag(if (used > 80) 3 else 2,
            "${b.account} is $used% used", "Keep card use under 30% of the limit and pay in full each month.")
    }

    // recurring bills relative to salary
    val sal = salarySplit(txs, now, cfg.savingsPct)
    // Integer percent of salary taken by recurring bills; 36 or more is flagged.
    if (sal != null && sal.bills * 100 / sal.salary > 35)
        out += Flag(2, "Bills are heavy",
            "Recurring bills take ${sal.bills * 100 / sal.salary}% of your salary.")

    // sortedByDescending is stable, so flags with equal severity keep the order in which they were
    // added.
    return out.sortedByDescending { it.severity }
}

/**
 * Shared selection for the chart helpers: expenses in month m, excluding own transfers.
 */
private fun expenses(txs: List<Tx>, m: YearMonth) =
    txs.filter { it.type == TxType.EXPENSE && it.category != "Own transfer" && monthOf(it.timestamp) == m }

/** average spend per weekday (Mon..Sun), measured only on days that actually elapsed */
fun weekdayAverages(
    txs: List<Tx>, m: YearMonth, today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<Long> {
    val last = if (YearMonth.from(today) == m) today.dayOfMonth else m.lengthOfMonth()
    val days = IntArray(7)
    // Counts how many of each weekday have elapsed; index 0 is Monday because DayOfWeek values run
    // from 1 to 7.
    for (d in 1..last) days[m.atDay(d).dayOfWeek.value - 1]++
    val sum = LongArray(7)
    for (tx in expenses(txs, m)) sum[tx.at(zone).dayOfWeek.value - 1] += tx.amountMinor
    // A weekday with no elapsed occurrence yields 0 instead of dividing by zero.
    return List(7) { if (days[it] == 0) 0L else sum[it] / days[it] }
}

/** top merchants by amount, grouped by merchant key */
fun topMerchants(txs: List<Tx>, m: YearMonth, n: Int = 8): List<Triple<String, Long, Int>> =
    expenses(txs, m).groupBy { Categorizer.key(it.merchant) }
        .map { (_, l) -> Triple(l.first().merchant, l.sumOf { it.amountMinor }, l.size) }
        .sortedByDescending { it.second }.take(n)

/** cumulative spend for each day of the month up to today */
fun cumulative(
    txs: List<Tx>, m: YearMonth, today: LocalDate = LocalDate.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): List<Long> {
    val last = if (YearMonth.from(today) == m) today.dayOfMonth else m.lengthOfMonth()
    val byDay = LongArray(last)
    for (tx in expenses(txs, m)) {
        val d = tx.at(zone).dayOfMonth
        // Expenses on a local day after the cutoff fall outside the array and are skipped.
        if (d <= last) byDay[d - 1] += tx.amountMinor
    }
    var run = 0L
    // Running total per day: [5, 0, 3] becomes [5, 5, 8].
    return byDay.map { run += it; run }
}

/** per-category totals for each of the last n months, oldest first */
fun categoryMonths(txs: List<Tx>, now: YearMonth, n: Int = 6): List<Pair<YearMonth, Map<String, Long>>> =
    (n - 1 downTo 0).map { val m = now.minusMonths(it.toLong()); m to monthStats(txs, m).byCategory.toMap() }

/**
 * The n largest expenses of the month by amount, excluding own transfers.
 */
fun biggest(txs: List<Tx>, m: YearMonth, n: Int = 5): List<Tx> =
    expenses(txs, m).sortedByDescending { it.amountMinor }.take(n)

/** money moved between own accounts in the month (excluded from spending) */
fun movedOwn(txs: List<Tx>, m: YearMonth): Long =
    txs.filter { it.category == "Own transfer" && it.type == TxType.EXPENSE && monthOf(it.timestamp) == m }
        .sumOf { it.amountMinor }
