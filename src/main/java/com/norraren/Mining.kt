package com.norraren

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * ══════════════════════════════════════════════════════════════
 *  MINING ENGINE
 *  Pure logic, no UI. Turns the transaction list into views the
 *  screen can pivot, filter, group and summarize.
 * ══════════════════════════════════════════════════════════════
 */

internal val DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")
internal val BANDS = listOf("Night 00–05", "Morning 06–11", "Afternoon 12–17", "Evening 18–23")
internal val PARTS = listOf("Days 1–7", "Days 8–14", "Days 15–21", "Days 22+")
internal val SIZES = listOf("Under 100", "100–500", "500–2,000", "2,000–10,000", "10,000+")

/** Runs of four or more digits, masked in exported merchant names. */
private val LONG_DIGITS = Regex("""\d{4,}""")
/** Any number, including time-, date- and thousands-separated ones, masked as a single #. */
private val DIGITS = Regex("""\d[\d,.:/*\-]*\d|\d""")

/**
 * These labels are matched elsewhere by exact value or substring ("Card", "Transfer", "ATM", "Card
 * repayment"), so renaming one silently changes insights and exports.
 */
fun channelOf(t: Tx, p: SmsParser.Parsed?): String = when {
    t.rawSms == null -> "Manual"
    // The message exists but the parser returned null, so it is kept apart from manual entries.
    p == null -> "SMS (unread)"
    else -> when (p.kind) {
        Kind.PURCHASE     -> if (p.card != null) "Card purchase" else "Purchase"
        Kind.ATM          -> "ATM cash"
        Kind.TRANSFER_OUT -> "Transfer out"
        Kind.TRANSFER_IN  -> "Transfer in"
        Kind.CARD_PAYMENT -> "Card repayment"
        Kind.DEPOSIT      -> "Deposit"
        Kind.REFUND       -> "Refund"
        Kind.FEE          -> "Bank fee"
    }
}

private fun bankOf(t: Tx): String {
    // A known sender always wins over guessing from the message text.
    t.sender?.let { return it }
    val s = t.rawSms ?: return "Manual"
    val low = s.lowercase()
    return when {
        "hsbc" in low -> "HSBC"
        // Matches the word-bounded "nbe" in any case, or either of the two Arabic spellings.
        Regex("""(?i)\bnbe\b|الأهلي|الاهلي""").containsMatchIn(s) -> "NBE"
        else -> "Unknown"
    }
}

fun facts(txs: List<Tx>, zone: ZoneId = ZoneId.systemDefault()): List<Fact> =
    txs.map { t ->
        val p = t.rawSms?.let(SmsParser::parse)
        // The SMS is parsed once per transaction. "No card" is the label anonymizedCsv leaves
        // unnumbered.
        Fact(t, channelOf(t, p), bankOf(t), p?.card?.let { "•$it" } ?: "No card", zone)
    }

/** Hour of day → its six-hour band label. */
fun band(hour: Int) = BANDS[hour / 6]
/**
 * Thresholds are in minor units, so 10_000 is 100 in the labels. For example 75_000 falls in
 * "500–2,000".
 */
internal fun sizeBucket(minor: Long) = SIZES[
    when { minor < 10_000 -> 0; minor < 50_000 -> 1; minor < 200_000 -> 2;
           // Anything at or above 1_000_000 minor units, including overflow-sized values, lands in
           // the last bucket.
           minor < 1_000_000 -> 3; else -> 4 }]

/**
 * For MERCHANT the label is the first fact's raw merchant name, because the group key is the
 * normalized one. Sorting is chronological for MONTH, fixed-order for dims with an order (keys
 * missing from it sort first), otherwise largest measure first.
 */
fun aggregate(facts: List<Fact>, dim: Dim, by: Measure = Measure.TOTAL): List<Group> =
    facts.groupBy(dim.key)
        .map { (k, v) -> Group(if (dim == Dim.MERCHANT) v.first().tx.merchant else k, v) }
        .let { gs -> if (dim == Dim.MONTH) gs.sortedBy { it.facts.first().month }
                     else if (dim.order != null) gs.sortedBy { dim.order.indexOf(dim.key(it.facts.first())) }
                     else gs.sortedByDescending { it.value(by) } }

/**
 * Returns a truncated integer percent, and 0 when the base is zero or negative. For example 299 of
 * 1000 gives 29.
 */
private fun pct(a: Long, b: Long) = if (b <= 0) 0 else (100 * a / b).toInt()

/** Automatic findings — each is a sentence the user can verify by drilling into its facts. */
fun mine(all: List<Fact>, now: YearMonth, today: LocalDate = LocalDate.now()): List<Insight> {
    // Every analysis below runs against `now` and the five months before it.
    val baseline = (0L..5L).map { now.minusMonths(it) }.toSet()
    val exp = all.filter { it.tx.type == TxType.EXPENSE && it.tx.category != "Own transfer" && it.month in baseline }
    // Fewer than four expenses give no insights. This also guarantees the groups below are
    // non-empty, so maxBy cannot throw.
    if (exp.size < 4) return emptyList()
    val total = exp.sumOf { it.tx.amountMinor }
    val out = mutableListOf<Insight>()

    // 1) concentration — one category carrying most of the spend
    aggregate(exp, Dim.CATEGORY).firstOrNull()?.let { g ->
        if (pct(g.total, total) >= 30) out += Insight(
            "Top category: ${g.label}",
            "${g.label} accounts for ${pct(g.total, total)}% of expenses (${money(g.total)}).",
            g.facts)
    }

    // 2) channel mix — are you cashless or leaking to ATM
    val digital = exp.filter { it.channel.contains("Card") || it.channel.contains("Transfer") }
    // The matching is case-sensitive, so "ATM cash" is caught by "ATM", not "Cash".
    val cash = exp.filter { it.channel.contains("ATM") || it.channel.contains("Cash") }
    when {
        // Only the first matching branch is reported, so a cashless finding hides a cash one.
        digital.size >= 3 && pct(digital.sumOf { it.tx.amountMinor }, total) >= 70 -> out += Insight(
            "Predominantly cashless",
            "${pct(digital.sumOf { it.tx.amountMinor }, total)}% of expenses were paid digitally " +
            "via cards or instant transfers.", digital)
        cash.size >= 2 && pct(cash.sumOf { it.tx.amountMinor }, total) >= 40 -> out += Insight(
            "High cash dependency",
            "${pct(cash.sumOf { it.tx.amountMinor }, total)}% of outflows were ATM cash withdrawals.", cash)
    }

    // 3) time-of-day concentration — in which part of the day you burn money
    aggregate(exp, Dim.TIME).maxBy { it.total }.let { g ->
        if (pct(g.total, total) >= 40) out += Insight(
            "You spend in the ${g.label.substringBefore(' ').lowercase()}",
            "${pct(g.total, total)}% of your money leaves between ${g.label.substringAfter(' ')}h. " +
            "Check your budget before then.", g.facts)
    }

    // 4) month-start pattern — money leaves in the first week, right after payday
    val early = exp.filter { it.at.dayOfMonth in 1..7 }
    // Days 1–7 are counted by calendar date across all baseline months, not only the current one.
    if (pct(early.sumOf { it.tx.amountMinor }, total) >= 45) out += Insight(
        "Money goes in the first week",
        "${pct(early.sumOf { it.tx.amountMinor }, total)}% of spending happens on days 1–7, " +
        "right after payday. Move savings out on payday and spread big bills.", early)

    // 5) top-N merchant concentration — the handful of places you actually live at.
    val top3 = aggregate(exp, Dim.MERCHANT).take(3)
    if (top3.isNotEmpty()) {
        val t3 = top3.sumOf { it.total }
        if (pct(t3, total) >= 35) out += Insight(
            "${top3.size} places take ${pct(t3, total)}% of spending",
            top3.joinToString(" · ") { "${it.label} (${pct(it.total, total)}%)" },
            top3.flatMap { it.facts })
    }

    // 6) silent creep — the same merchant costing more than 15% more in its last two
    // months than in its first two.
    for (g in aggregate(exp, Dim.MERCHANT)) {
        // The sorted map keeps months in order, so take(2) gives the earliest months and
        // takeLast(2) the latest.
        val monthly = g.facts.groupBy { it.month }.toSortedMap()
            .mapValues { (_, fs) -> fs.sumOf { it.tx.amountMinor } }
        // With exactly three months the middle one counts in both averages. For example 100, 130
        // and 160 give 115 and 145, reported as 26% more.
        if (monthly.size < 3) continue
        val first2 = monthly.values.take(2).average()
        val last2 = monthly.values.toList().takeLast(2).average()
        if (first2 > 0 && last2 > first2 * 1.15) out += Insight(
            "${g.label} costs ${(100 * (last2 / first2 - 1)).toInt()}% more than before",
            "From about ${money(first2.toLong())} a month to ${money(last2.toLong())}.",
            g.facts)
    }

    // 7) brand-new spots — places you started paying this month that you'd never used before.
    val seenBefore = all.filter { it.month < now }.map { Categorizer.key(it.tx.merchant) }.toSet()
    // The history comes from all facts before now, including income and months outside the
    // baseline.
    val fresh = exp.filter { it.month == now && Categorizer.key(it.tx.merchant) !in seenBefore }
    // An empty history would make every merchant look new, so the first month of data never fires.
    if (seenBefore.isNotEmpty() && fresh.map { Categorizer.key(it.tx.merchant) }.toSet().size >= 5) {
        val n = fresh.map { Categorizer.key(it.tx.merchant) }.toSet().size
        out += Insight("$n new places this month",
            "${money(fresh.sumOf { it.tx.amountMinor })} went to merchants you had never paid before.", fresh)
    }

    // 8) one-off spikes — a single charge far above your usual for that category.
    // Uses the category median, not the mean, so one bad month doesn't mask itself.
    val odd = exp.groupBy { it.tx.category }.filterValues { it.size >= 5 }.flatMap { (cat, fs) ->
        val median = fs.map { it.tx.amountMinor }.sorted()[fs.size / 2]
        // The median is sorted[size/2], which is the upper middle for even sizes. A spike must be
        // this month, at least 4× that median, and above 100_000 minor units.
        fs.filter { it.month == now && it.tx.amountMinor >= 4 * median && it.tx.amountMinor > 100_000 }
            .map { it to (cat to median) }
    }.sortedByDescending { it.first.tx.amountMinor }.take(2)
    // coerceAtLeast(1) avoids division by zero for a zero median. The × figure is
    // integer-truncated.
    for ((f, ctx) in odd) out += Insight(
        "Unusually large: ${f.tx.merchant}",
        "${money(f.tx.amountMinor)} is ${f.tx.amountMinor / ctx.second.coerceAtLeast(1)}× your typical ${ctx.first ?: "Other"} purchase.",
        listOf(f))

    // 9) weekend concentration — leisure spend clustering into Fri/Sat
    val weekend = exp.filter { it.at.dayOfWeek == DayOfWeek.FRIDAY || it.at.dayOfWeek == DayOfWeek.SATURDAY }
    val wPct = pct(weekend.sumOf { it.tx.amountMinor }, total)
    if (wPct >= 40 && weekend.size >= 3) out += Insight(
        "Weekend spending surge",
        "$wPct% of spending happens on Fridays and Saturdays.", weekend)

    // 10) one merchant that dominates by FREQUENCY — a place you go to constantly
    // even if each visit is small, so it never shows up in the big-spender lists.
    val monthly = exp.filter { it.month == now }
    // Groups by normalized merchant key. Seven visits is the threshold, and only the busiest
    // merchant is reported.
    monthly.groupBy { Categorizer.key(it.tx.merchant) }.filterValues { it.size >= 7 }
        .maxByOrNull { it.value.size }?.let { (_, fs) ->
            out += Insight("Frequent spot: ${fs.first().tx.merchant}",
                "${fs.size} visits this month (${money(fs.sumOf { it.tx.amountMinor })} in total).", fs)
        }

    // 11) transfer spikes — a large share of this month's spend sent to others.
    val transfers = monthly.filter { it.channel.startsWith("Transfer") || it.tx.category == "Transfer" }
    // The positive-sum check keeps pct from reporting on an empty or zero month.
    if (transfers.size >= 3 && monthly.sumOf { it.tx.amountMinor } > 0) {
        val sum = transfers.sumOf { it.tx.amountMinor }
        if (pct(sum, monthly.sumOf { it.tx.amountMinor }) >= 20) out += Insight(
            "High transfer volume",
            "${money(sum)} (${pct(sum, monthly.sumOf { it.tx.amountMinor })}% of spend) was sent to " +
            "others across ${transfers.size} transfers.", transfers)
    }

    // 12) delivery/quick-commerce habit — a recognizable modern-lifestyle pattern.
    val delivery = monthly.filter {
        val k = Categorizer.key(it.tx.merchant)
        "talabat" in k || "elmenus" in k || "rabbit" in k || "breadfast" in k || "instashop" in k
    }
    if (delivery.size >= 4) out += Insight(
        "Delivery & quick-commerce: ${delivery.size} orders",
        "${money(delivery.sumOf { it.tx.amountMinor })} spent on delivery apps (Talabat, Rabbit, Breadfast) this month.", delivery)

    // 13) a regular bill that HASN'T arrived — the reverse of a recurrence. If you
    // normally pay Vodafone mid-month and it is more than three days late in the
    // current month, that is worth a look: cancelled, failed, or paid another way.
    for (r in recurring(exp.map { it.tx }, now)) {
        // Fires only when viewing the current month and the usual day is more than three days
        // back. With today on day 20, day 16 fires and day 17 does not.
        if (r.paidThisMonth || r.day >= today.dayOfMonth - 3 || now != YearMonth.from(today)) continue
        out += Insight("${r.merchant} hasn't been charged",
            "Usually around day ${r.day} (${money(r.typicalMinor)}). Cancelled, failed, or paid another way?",
            exp.filter { it.tx.merchant.contains(r.merchant, ignoreCase = true) })
    }

    return out
}

// ─── Export ──────────────────────────────────────────────────────
// Exports that describe the data without exposing who was paid:
//
//  1. Unique merchants CSV — one row per merchant, with counts, channel, banks
//     and size ranks; people and own accounts are masked.
//  2. Unique SMS templates CSV — each distinct SMS shape once, with names and
//     numbers masked.
//  3. Anonymized CSV — one row per transaction, with optional SMS shapes.

private fun csv(s: String): String =
    if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

/** One row per merchant, most frequent first. Sizes are the 1..5 amount ranks of its transactions. */
fun uniqueMerchantsCsv(all: List<Fact>, names: Boolean = true): String {
    // rank 1..5: which fifth of its own type's amounts each transaction falls into
    val rank = all.groupBy { it.tx.type }.flatMap { (_, l) ->
        l.sortedBy { it.tx.amountMinor }.mapIndexed { i, f -> f to ((i + 1) * 5 + l.size - 1) / l.size }
    }.toMap()
    // The rank is the ceiling of 5·(i+1)/n, always 1..5. For example, with n=10, index 0 gives 1
    // and index 9 gives 5. A lone transaction of its type gets 5.
    val head = "merchant,category,count,top_channel,banks,sizes"
    // The group key and displayName below apply the same rules, so each row's first fact yields
    // the label it was grouped under. Without names everything collapses to one row.
    val rows = all.groupBy {
        val t = it.tx
        when {
            !names -> "Merchant"
            t.category == "Own transfer" || it.channel == "Card repayment" -> "(own)"
            it.channel.startsWith("Transfer") || t.category == "Transfer" -> "(person)"
            else -> Categorizer.key(t.merchant)
        }
    }.map { (_, list) ->
        val first = list.first()
        val displayName = when {
            !names -> "Merchant"
            first.tx.category == "Own transfer" || first.channel == "Card repayment" -> "(own)"
            first.channel.startsWith("Transfer") || first.tx.category == "Transfer" -> "(person)"
            else -> LONG_DIGITS.replace(first.tx.merchant, "#")
        }
        val cat = first.tx.category ?: "Other"
        val count = list.size
        val topChannel = list.groupBy { it.channel }.maxByOrNull { it.value.size }?.key ?: first.channel
        val banks = list.map { it.bank }.distinct().sorted().joinToString("/")
        val sizes = list.mapNotNull { rank[it] }.sorted()
        val sizeStr = when {
            // 3 is the middle rank, used when no size rank is found.
            sizes.isEmpty() -> "3"
            sizes.first() == sizes.last() -> sizes.first().toString()
            else -> "${sizes.first()}-${sizes.last()}"
        }
        Triple(count, displayName, listOf(displayName, cat, count.toString(), topChannel, banks, sizeStr))
    }.sortedByDescending { it.first }
    return head + "\n" + rows.joinToString("\n") { it.third.joinToString(",") { col -> csv(col) } }
}

/** Each distinct SMS shape once, per bank and channel, most frequent first. Merchant
 *  names, own names and numbers are masked. */
fun uniqueSmsTemplatesCsv(all: List<Fact>, ownNames: List<String>): String {
    val head = "count,bank,channel,template"
    val rows = all.filter { !it.tx.rawSms.isNullOrBlank() }.groupBy { f ->
        val t = f.tx
        var s = t.rawSms ?: ""
        val who = when {
            t.category == "Own transfer" || f.channel == "Card repayment" -> "(own)"
            f.channel.startsWith("Transfer") || t.category == "Transfer" -> "(person)"
            else -> "(merchant)"
        }
        // The merchant is masked before digits, so names containing numbers are replaced whole.
        // Own names of two characters or fewer are skipped, since they would mask fragments of
        // other words.
        if (t.merchant.isNotBlank()) s = s.replace(t.merchant, who, ignoreCase = true)
        for (n in ownNames.filter { it.length > 2 }) s = s.replace(n, "(me)", ignoreCase = true)
        // Numbers are masked first and then whitespace is collapsed, so messages differing only in
        // amounts, dates or spacing share one template.
        val shape = Regex("""\s+""").replace(DIGITS.replace(s, "#"), " ").trim()
        Triple(f.bank, f.channel, shape)
    }.map { (key, l) ->
        val (bank, channel, shape) = key
        Triple(l.size, bank, listOf(l.size.toString(), bank, channel, shape))
    }.sortedByDescending { it.first }
    return head + "\n" + rows.joinToString("\n") { it.third.joinToString(",") { col -> csv(col) } }
}

/** Merchant summary and SMS templates together in one text. */
fun exportAnalysisSummary(all: List<Fact>, ownNames: List<String>, names: Boolean = true): String {
    val m = uniqueMerchantsCsv(all, names)
    val s = uniqueSmsTemplatesCsv(all, ownNames)
    // Counts distinct keys over all merchants, including own and person ones, so it can exceed the
    // number of merchant rows.
    val uniqueMerchCount = all.map { Categorizer.key(it.tx.merchant) }.distinct().size
    return "# UNIQUE MERCHANTS ($uniqueMerchCount unique across ${all.size} transactions)\n$m" +
        "\n\n# UNIQUE SMS TEMPLATES\n$s"
}

/** One row per transaction, oldest first. Cards become "Card N", amounts become
 *  1..5 size ranks, and people, own accounts and numbers are masked. */
fun anonymizedCsv(all: List<Fact>, ownNames: List<String>, names: Boolean, shapes: Boolean): String {
    // rank 1..5: which fifth of its own type's amounts each transaction falls into
    val rank = all.groupBy { it.tx.type }.flatMap { (_, l) ->
        l.sortedBy { it.tx.amountMinor }.mapIndexed { i, f -> f to ((i + 1) * 5 + l.size - 1) / l.size }
    }.toMap()
    // Cards are numbered in sorted label order, so the same card set always maps to the same "Card
    // N". "No card" passes through unchanged.
    val cards = all.map { it.card }.filter { it != "No card" }.distinct().sorted().withIndex()
        .associate { it.value to "Card ${it.index + 1}" }
    val head = "month,day,weekday,hour,type,channel,bank,card,category,merchant,size" +
        (if (shapes) ",sms_shape" else "")
    val rows = all.sortedBy { it.tx.timestamp }.joinToString("\n") { f ->
        val t = f.tx
        val who = when {
            // Without names the merchant column is empty, and SMS shapes use "(name)" instead.
            !names -> ""
            t.category == "Own transfer" || f.channel == "Card repayment" -> "(own)"
            f.channel.startsWith("Transfer") || t.category == "Transfer" -> "(person)"
            else -> LONG_DIGITS.replace(t.merchant, "#")
        }
        // DAYS is Monday-first, matching DayOfWeek.value 1..7. getValue cannot fail because every
        // fact was ranked above.
        val cols = mutableListOf(
            f.month.toString(), f.at.dayOfMonth.toString(), DAYS[f.at.dayOfWeek.value - 1],
            f.at.hour.toString(), t.type.name.lowercase(), f.channel, f.bank,
            cards[f.card] ?: f.card, t.category ?: "", who, rank.getValue(f).toString())
        if (shapes) {
            var s = t.rawSms ?: ""
            if (t.merchant.isNotBlank()) s = s.replace(t.merchant, if (who.isEmpty()) "(name)" else who, ignoreCase = true)
            for (n in ownNames.filter { it.length > 2 }) s = s.replace(n, "(me)", ignoreCase = true)
            cols += Regex("""\s+""").replace(DIGITS.replace(s, "#"), " ").trim()
        }
        cols.joinToString(",") { csv(it) }
    }
    return "$head\n$rows"
}
