/*
 * Builds the home dashboard for one month in Jetpack Compose. Home collects transactions, budgets,
 * balances, assets and config from MainVm as state and derives the figures from them. It then lays
 * them out as a LazyColumn of cards, using the smaller composables in this file. Stats, the
 * transaction list and budget rows follow the `month` argument, while safe-to-spend, freedom,
 * recurring bills, creep and the watch list are always computed against today's date or month.
 * Paging is left to the caller through onPrev and onNext.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth

/**
 * Turns the upper-case enum name into title case, so MARCH becomes "March", then appends a space
 * and the year. It uses the default locale for case changes.
 */
fun YearMonth.toLabel() = month.name.lowercase().replaceFirstChar { it.uppercase() } + " $year"

/**
 * Lays out Prev, the label and Next in one row, with SpaceBetween pushing the label to the middle.
 * Prev is never disabled, so any lower limit on paging must be enforced by onPrev.
 */
@Composable
fun MonthNav(label: String, onPrev: () -> Unit, onNext: () -> Unit, canNext: Boolean = true) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        TextButton(onPrev) { Text("‹  Prev") }
        Text(
            label,
            style = MaterialTheme.typography.titleMedium,
        )
        // The button is disabled when the caller says paging forward stops (Home: at the current month).
        TextButton(onNext, enabled = canNext) { Text("Next  ›") }
    }
}

/**
 * Draws one figure card: a Legend swatch with its label above the amount formatted by money. The
 * caller supplies the modifier, which is how StatsCard gives each card an equal share of the row.
 */
@Composable
fun Kpi(label: String, minor: Long, color: Color, modifier: Modifier) {
    Card(modifier, colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Legend(label, color)
            Text(money(minor), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
        }
    }
}

/** Share of a budget spent, for a progress bar: 0..1. */
fun fillCap(spent: Long, limit: Long): Float = (spent.toFloat() / limit).coerceIn(0f, 1f)

/**
 * Shows the daily safe-to-spend amount from Safe.perDay and explains how it was reached. The
 * headline turns to the alert colour only when the amount is below zero.
 */
@Composable
fun SummaryBody(perDay: Long, c: Ink, sf: Safe, today: LocalDate, s: MonthStats) {
    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
        modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionLabel("Safe to spend per day")
            Text(money(perDay), style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.SemiBold,
                color = if (perDay < 0) c.alert else c.savings)
            // The day count includes today. On day 1 of a 30-day month it reads 30, and on day 30
            // it reads 1. The bills clause appears only when unpaid bills are above zero.
            Muted("${money(sf.base)} ${if (sf.fromBalances) "in your accounts" else "left this month"}" +
                (if (sf.unpaidBills > 0) " minus ${money(sf.unpaidBills)} of bills still due" else "") +
                ", over the ${today.lengthOfMonth() - today.dayOfMonth + 1} days left. Spent so far: ${money(s.expense)}.")
        }
    }
}

/**
 * Shows three equal-width cards, each with weight(1f), for income, spending and savings from the
 * same MonthStats.
 */
@Composable
fun StatsCard(s: MonthStats, c: Ink) {
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp)) {
        Kpi("Income", s.income, c.income, Modifier.weight(1f))
        Kpi("Spent", s.expense, c.expense, Modifier.weight(1f))
        Kpi("Saved", s.savings, c.savings, Modifier.weight(1f))
    }
}

/**
 * The when branches are checked in order. A target of zero or less shows the "add spending" hint
 * even when years is also null, and a null years value means the target is not reached in the
 * projection.
 */
@Composable
fun FreedomCard(free: Freedom, c: Ink, years: Double?) {
    Section("Money freedom") {
        Row2("Target (25× a year's spending)", money(free.target))
        Row2("Saved and invested", money(free.pot), c.savings)
        Bar(free.progress, c.savings)
        Muted(when {
            free.target <= 0 -> "Add some spending to see your freedom number."
            years == null -> "Not reached within 80 years at your current saving."
            years == 0.0 -> "Reached: your savings cover 25 years of spending."
            else -> "About ${"%.1f".format(years)} years at your current saving · runway ${"%.1f".format(free.runwayMonths)} months."
        })
    }
}

/**
 * Keeps only transactions whose timestamp falls in the shown month, newest first. The sign and
 * colour come from the type: income gets "+", expense gets "−" in the default colour, and savings
 * is unsigned.
 */
@Composable
fun TxList(txs: List<Tx>, month: YearMonth, c: Ink) {
    val list = txs.filter { monthOf(it.timestamp) == month }.sortedByDescending { it.timestamp }
    Section("Transactions") {
        if (list.isEmpty()) Muted("No transactions this month.")
        list.forEach { t ->
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(t.merchant, style = MaterialTheme.typography.bodyMedium)
                    Muted(ymd(t.timestamp) + (t.category?.let { " · $it" } ?: ""))
                }
                when (t.type) {
                    TxType.INCOME -> TabularText("+" + money(t.amountMinor), c.income)
                    TxType.SAVINGS -> TabularText(money(t.amountMinor), c.savings)
                    TxType.EXPENSE -> TabularText("−" + money(t.amountMinor))
                }
            }
        }
    }
}

@Composable
fun Home(vm: MainVm, month: YearMonth, onPrev: () -> Unit, onNext: () -> Unit) {
    val txs by vm.txs.collectAsStateL()
    val budgets by vm.budgets.collectAsStateL()
    val balances by vm.balances.collectAsStateL()
    val assets by vm.assets.collectAsStateL()
    val cfg by vm.cfg.collectAsStateL()
    val c = ink()
    // `now` and `today` are independent of the paged month. Freedom, savings pace, recurring
    // bills, creep and flags therefore describe the present even while an earlier month is shown.
    val now = YearMonth.now()
    // isCurrent gates the safe-to-spend card and the watch list, which only make sense for the
    // present month.
    val isCurrent = month == now
    val today = LocalDate.now()
    val s = monthStats(txs, month)
    val sf = safe(txs, balances, today)
    val perDay = sf.perDay(today)
    val pot = assets.sumOf { it.valueMinor }
    val free = freedom(txs, now, pot)
    val ySave = avgMonthlySavings(txs, now)
    // Projects years to reach the target from the current pot, the average monthly savings and the
    // configured return and inflation percentages.
    val years = yearsToFreedom(free.pot, free.target, ySave, cfg.returnPct, cfg.inflationPct)
    val bills = recurring(txs, now)
    // categories whose spending exceeds their budget
    val over = s.byCategory.filter { (cat, v) -> (budgets[cat]?.let { v > it } == true) }.map { it.first }
    val creep = creep(txs, now)
    // The watch list shows no more than the first three flags.
    val watch = flags(txs, balances, cfg, now).take(3)

    LazyColumn(contentPadding = PaddingValues(bottom = 88.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // YearMonth is Comparable, so Next is enabled only while the shown month is before the
        // current one. This stops paging into the future.
        item { MonthNav(month.toLabel(), onPrev, onNext, canNext = month < YearMonth.now()) }

        if (isCurrent) item { SummaryBody(perDay, c, sf, today, s) }

        item { StatsCard(s, c) }

        // Collects message and colour pairs in a fixed order: over budget, savings rate, creep,
        // then overspend.
        val tips = buildList {
            if (over.isNotEmpty()) add("Over budget: " + over.joinToString() to c.alert)
            // Shown only when there is income. toInt truncates, so a rate of 0.199 reads "19%" and
            // is coloured warn, while 0.20 gets the savings colour.
            if (s.income > 0) add(
                ("Savings rate ${(s.savingsRate * 100).toInt()}% — aim for 20%+") to
                    if (s.savingsRate >= 0.20f) c.savings else c.warn
            )
            // sp and inc are fractional growth rates. The tip needs spending growth above 10% and
            // more than 10 points over income growth. For example, sp 0.25 with inc 0.12 shows it,
            // but with inc 0.16 it does not.
            creep?.let { (sp, inc) ->
                if (sp > 0.10f && sp > inc + 0.10f)
                    add(
                        "Lifestyle creep: spending up ${(sp * 100).toInt()}% vs income ${(inc * 100).toInt()}% over 3 months"
                            to c.warn
                    )
            }
            // A negative `left` is negated so the overrun prints as a positive amount. Months with
            // no income are skipped.
            if (s.left < 0 && s.income > 0) add("You spent and saved ${money(-s.left)} more than you earned this month" to c.alert)
        }
        if (tips.isNotEmpty()) item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    tips.forEach { (msg, color) ->
                        Text("• $msg", color = color, style = MaterialTheme.typography.bodyMedium)
                    }
                }
            }
        }

        // Given a warn-tinted background, unlike the other cards, and every entry is drawn in the
        // alert colour.
        if (watch.isNotEmpty() && isCurrent) item {
            Card(colors = CardDefaults.cardColors(containerColor = c.warn.copy(alpha = 0.14f)),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Watch list", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    watch.forEach { f ->
                        Text(
                            "${f.title} — ${f.detail}",
                            color = c.alert, style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }

        item { FreedomCard(free, c, years) }
        item { TxList(txs, month, c) }

        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    SectionLabel("Budgets")
                    // Orders rows by their position in Categorizer.ALL. A category missing from it
                    // gets index -1 and sorts first.
                    s.byCategory.sortedBy { (cat, _) -> Categorizer.ALL.indexOf(cat) }.forEach { (cat, spent) ->
                        val b = budgets[cat]
                        // Uses a strict comparison like `over` above. Spending equal to the budget
                        // keeps the normal colour and shows a full bar.
                        val over = b != null && spent > b
                        Column {
                            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                                Text(cat, style = MaterialTheme.typography.bodyMedium)
                                TabularText(
                                    "${money(spent)}${if (b != null) " / ${money(b)}" else ""}",
                                    color = if (over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                )
                            }
                            // The bar appears only for budgeted categories. fillCap clamps the
                            // ratio, so spending 150 against a budget of 100 draws a full bar
                            // rather than overflowing.
                            if (b != null) LinearProgressIndicator(
                                progress = { fillCap(spent, b) },
                                modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                                color = if (over) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                                strokeCap = StrokeCap.Round,
                            )
                        }
                    }
                    // This sits after the loop, so an empty byCategory shows only this line inside
                    // the card.
                    if (s.byCategory.isEmpty()) Text("No expenses this month.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }

        // The card is skipped entirely when there are no statement balances. Rows are ordered by
        // account name.
        if (balances.isNotEmpty()) item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("Balances (statement)")
                    balances.sortedBy { it.account }.forEach { b ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween) {
                            Column {
                                Text(b.account, style = MaterialTheme.typography.bodyMedium)
                                Text("${b.kind.lowercase()} · ${ymd(b.timestamp)}",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            TabularText(money(b.amountMinor))
                        }
                    }
                }
            }
        }

        // The card appears only when recurring payments were detected for the current month,
        // whatever month is being shown.
        if (bills.isNotEmpty()) item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerLow),
                modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(15.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    SectionLabel("Detected recurring")
                    // The monthly commitment sums each bill's typical amount. The yearly figure is
                    // just that sum times 12, for example 80 a month gives 960 a year.
                    val monthly = bills.sumOf { it.typicalMinor }
                    SectionLabel("~${money(monthly)}/mo committed · ${money(monthly * 12)}/yr")
                    bills.forEach { r ->
                        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(r.merchant, style = MaterialTheme.typography.bodyMedium)
                                // The day is shown with "~" because it is the detected usual day.
                                // The suffix appears only when the bill has already been paid this
                                // month.
                                Text("~day ${r.day}${if (r.paidThisMonth) " · paid this month" else ""}", color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall)
                            }
                            TabularText(money(r.typicalMinor))
                        }
                    }
                }
            }
        }
    }
}
