package com.norraren

import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * Month boundaries follow the device's time zone.
 */
fun monthOf(ts: Long) = YearMonth.from(java.time.Instant.ofEpochMilli(ts).atZone(ZoneId.systemDefault()))

fun monthStats(txs: List<Tx>, m: YearMonth): MonthStats {
    fun sum(type: TxType) = txs.filter { monthOf(it.timestamp) == m && it.category != "Own transfer" && it.type == type }.sumOf { it.amountMinor }
    val byCat = txs.filter { monthOf(it.timestamp) == m && it.category != "Own transfer" && it.type == TxType.EXPENSE }
        .groupBy { it.category ?: "Other" }.map { (c, l) -> c to l.sumOf { it.amountMinor } }.sortedByDescending { it.second }
    return MonthStats(sum(TxType.INCOME), sum(TxType.EXPENSE), sum(TxType.SAVINGS), byCat)
}

/** Money-freedom target: keep 25x your annual spending invested. */
fun freedom(txs: List<Tx>, now: YearMonth, assets: Long = 0): Freedom {
    // Months with no expense are left out, so an empty month does not pull the average down.
    val recent = (0..2).map { monthStats(txs, now.minusMonths(it.toLong())).expense }.filter { it > 0 }
    val avg = if (recent.isEmpty()) 0L else recent.sum() / recent.size
    val target = avg * 12 * 25
    // Savings are summed over all time, not just the recent window.
    val saved = txs.filter { it.type == TxType.SAVINGS }.sumOf { it.amountMinor } + assets
    return Freedom(avg, target, saved)
}

/** Detect recurring expenses: same merchant in >=3 different months of the last 6, still active, similar amounts. */
fun recurring(txs: List<Tx>, now: YearMonth): List<Recurring> {
    val window = (0..5).map { now.minusMonths(it.toLong()) }.toSet()
    return txs.filter { it.type == TxType.EXPENSE && it.category != "Own transfer" && monthOf(it.timestamp) in window }
        .groupBy { Categorizer.key(it.merchant) }.mapNotNull { (_, list) ->
            val months = list.groupBy { monthOf(it.timestamp) }
            if (months.size < 3) return@mapNotNull null
            val latest = months.keys.max()
            // Active means the newest charge is in this month or the one before.
            if (latest < now.minusMonths(1)) return@mapNotNull null // not active anymore
            // Each month contributes only its latest charge, so a merchant hit twice in one month
            // counts once.
            val amounts = months.values.map { it.maxBy { t -> t.timestamp }.amountMinor }.sorted()
            // With an even count this takes the upper of the two middle values.
            val median = amounts[amounts.size / 2]
            // Every month's amount must be within 20% of the median (integer division): median
            // 10000 allows 8000..12000.
            if (amounts.any { kotlin.math.abs(it - median) > median / 5 }) return@mapNotNull null
            val last = list.maxBy { it.timestamp }
            val day = java.time.Instant.ofEpochMilli(last.timestamp).atZone(ZoneId.systemDefault()).dayOfMonth
            Recurring(last.merchant, median, day, months.keys.contains(now))
        }.sortedBy { it.day }
}

/** What's left to spend per day this month, after setting aside known unpaid fixed bills. */
fun safeToSpend(base: Long, unpaidBills: Long, today: LocalDate): Long {
    // Today counts as a day left, so this is at least 1: on day 30 of a 30-day month it is 1.
    val daysLeft = today.lengthOfMonth() - today.dayOfMonth + 1
    return (base - unpaidBills) / daysLeft
}

/** Money to spread over the rest of the month: account balances, or else the month's money left; less unpaid bills. */
data class Safe(val base: Long, val fromBalances: Boolean, val unpaidBills: Long) {
    fun perDay(today: LocalDate) = safeToSpend(base, unpaidBills, today)
}

fun safe(txs: List<Tx>, balances: List<Balance>, today: LocalDate): Safe {
    val now = YearMonth.from(today)
    val accountBal = balances.filter { it.kind == "ACCOUNT" }
    val unpaid = recurring(txs, now).filter { !it.paidThisMonth }.sumOf { it.typicalMinor }
    return if (accountBal.isNotEmpty()) Safe(accountBal.sumOf { it.amountMinor }, true, unpaid)
    else Safe(monthStats(txs, now).left, false, unpaid)
}

/** Last [n] months as (month, income, expense) for charts. */
fun series(txs: List<Tx>, now: YearMonth, n: Int = 6): List<Triple<YearMonth, Long, Long>> =
    (n - 1 downTo 0).map { val m = now.minusMonths(it.toLong()); val s = monthStats(txs, m); Triple(m, s.income, s.expense) }

/** Average saved per month over recent months that have data (3-month window). */
fun avgMonthlySavings(txs: List<Tx>, now: YearMonth): Long {
    // A month counts if it has any transaction, of any type.
    val months = (0..2).map { now.minusMonths(it.toLong()) }.filter { m -> txs.any { monthOf(it.timestamp) == m } }
    if (months.isEmpty()) return 0
    return months.sumOf { monthStats(txs, it).savings } / months.size
}

/** Lifestyle creep: expense/income growth of last 3 months vs the 3 before. */
fun creep(txs: List<Tx>, now: YearMonth): Pair<Float, Float>? {
    fun sum(r: IntRange, f: (MonthStats) -> Long) = r.sumOf { f(monthStats(txs, now.minusMonths(it.toLong()))) }
    val prevE = sum(4..6) { it.expense }
    // Months 1..3 and 4..6 skip the current month; with no earlier expense there is nothing to
    // compare against.
    if (prevE == 0L) return null
    val prevI = sum(4..6) { it.income }
    val expG = sum(1..3) { it.expense }.toFloat() / prevE - 1f
    val incG = if (prevI > 0) sum(1..3) { it.income }.toFloat() / prevI - 1f else 0f
    return expG to incG
}

/** Years until freedom target reached at a monthly savings rate, earning real return net of inflation (capped 80y). */
fun yearsToFreedom(pot: Long, target: Long, monthlySave: Long, nominalPct: Double, inflationPct: Double): Double? {
    if (target <= 0) return null
    if (pot >= target) return 0.0
    // Annual real return is (1+nominal)/(1+inflation)-1, then the 12th root turns it monthly: 22%
    // and 14% give about 7.0% a year, about 0.57% a month.
    val monthlyReal = Math.pow(1 + (1 + nominalPct / 100) / (1 + inflationPct / 100) - 1, 1.0 / 12) - 1
    var bal = pot.toDouble()
    // 960 months is the 80-year cap; falling short of the target by then returns null.
    for (m in 1..960) {
        bal = bal * (1 + monthlyReal) + monthlySave
        if (bal >= target) return m / 12.0
    }
    return null
}

/** Data-driven split of a salary for this month: fixed bills + saving + free to spend. */
fun salarySplit(txs: List<Tx>, now: YearMonth, savingsPct: Int): Split? {
    // Uses the largest income of this month, falling back to last month.
    val salary = (0..1).map { now.minusMonths(it.toLong()) }.firstNotNullOfOrNull { m ->
        txs.filter { it.type == TxType.INCOME && it.category != "Own transfer" && monthOf(it.timestamp) == m }.maxOfOrNull { it.amountMinor }
    } ?: return null
    val bills = recurring(txs, now).sumOf { it.typicalMinor }
    val save = salary * savingsPct / 100
    return Split(salary, bills, save, salary - bills - save)
}

// SMS may land in a foreign currency — total it as EGP using the configured rates.
val FX = linkedMapOf("USD" to 50.0, "EUR" to 55.0, "GBP" to 65.0, "SAR" to 13.0, "AED" to 13.6)

fun SmsParser.Parsed.egpMinor(fx: Map<String, Double>): Long =
    if (currency == "EGP") amountMinor else Math.round(amountMinor * (fx[currency] ?: FX[currency] ?: 1.0))

fun cfgOf(l: List<Setting>): Cfg {
    val m = l.associate { it.key to it.value }
    return Cfg(
        m["savingsPct"]?.toIntOrNull() ?: 20,
        m["returnPct"]?.toDoubleOrNull() ?: 22.0,
        m["inflationPct"]?.toDoubleOrNull() ?: 14.0,
        l.filter { it.key.startsWith("limit:") }.mapNotNull { s -> s.value.toLongOrNull()?.let { s.key.removePrefix("limit:") to it } }.toMap(),
        if (m.containsKey("senders")) cfgList(m, "senders") else listOf("hsbc", "nbe", "ahly"),
        cfgList(m, "ownNames"),
        m["showSms"] == "1",
        FX.mapValues { (c, d) -> m["fx:$c"]?.toDoubleOrNull() ?: d },
    )
}

private fun cfgList(m: Map<String, String>, k: String) =
    (m[k] ?: "").split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }

/** IDs of expense+income pairs that look like a transfer between your own accounts: an expense whose SMS
 *  mentions a transfer/payment, matched to an income of the same amount within 2 days. Neither side is
 *  already marked "Own transfer". [skip] excludes specific ids from pairing. */
fun pairedOwn(txs: List<Tx>, skip: Set<Long> = emptySet()): List<Long> {
    val byAmt = txs.filter { it.type == TxType.INCOME && it.category != "Own transfer" && it.id !in skip }.groupBy { it.amountMinor }
    val used = HashSet<Long>(); val ids = ArrayList<Long>()
    txs.filter { it.type == TxType.EXPENSE && it.category != "Own transfer" && it.id !in skip && it.rawSms != null && TRANSFERISH.containsMatchIn(it.rawSms) }.forEach { e ->
        byAmt[e.amountMinor]?.firstOrNull { it.id !in used && kotlin.math.abs(it.timestamp - e.timestamp) <= 2 * 86_400_000L }?.let {
            used += it.id; ids += listOf(e.id, it.id)
        }
    }
    return ids
}

private val TRANSFERISH = Regex("(?i)transfer|payment|تحويل|سداد|تسديد")
