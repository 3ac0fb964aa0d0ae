/*
 * Builds the month analysis screen and three Canvas charts it can use. Analysis collects the
 * view-model flows, derives the month's figures and a top-categories breakdown, then fills a
 * LazyColumn whose items depend on the selected sub-tab. The export and drill-down dialogs are
 * drawn after the list, driven by local state that list items can set. Pace, Weekdays and Stacked
 * each scale their values to a maximum clamped to at least 1, so an all-zero input draws flat
 * instead of dividing by zero.
 */
package com.norraren

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.YearMonth
import java.util.Locale

/** Insights plus the Actual/Expected comparison of where money went. */
@Composable
fun Analysis(
    vm: MainVm,
    month: YearMonth,
    onPrev: () -> Unit,
    onNext: () -> Unit,
    onExplore: () -> Unit,
) {
    // The State object is kept next to the delegate because several items take txsState and read
    // the transactions themselves.
    val txsState = vm.txs.collectAsStateL()
    val txs by txsState
    val balances by vm.balances.collectAsStateL()
    val cfg by vm.cfg.collectAsStateL()
    val budgets = vm.budgets.collectAsStateL()
    // Recomputed only when the txs value changes, not on every recomposition.
    val all = remember(txs) { facts(txs) }
    val c = ink()

    // Both are read on every recomposition; the runway item appears only when the shown month is
    // the current one, and bills always use the current month.
    val now = YearMonth.now()
    val today = LocalDate.now()

    val s = monthStats(txs, month)
    val last = monthStats(txs, month.minusMonths(1))
    val flags = flags(txs, balances, cfg, month)
    // Keyed on all and month only, so a change of day alone does not recompute it.
    val mine = remember(all, month) { mine(all, month, today) }
    val bills = recurring(txs, now).sumOf { it.typicalMinor }

    // Top five categories by total over the shown months; everything else is folded into "Other".
    val data = categoryMonths(txs, month)
    // Sums each category over every month, sorts descending, drops any existing "Other" and keeps
    // five; e.g. Food 900, Rent 800, Other 700, Fuel 300, Gym 200, Books 100, Pets 50 gives Food,
    // Rent, Fuel, Gym, Books.
    val top = data.flatMap { it.second.entries }
        .groupBy({ it.key }, { it.value })
        .mapValues { it.value.sum() }
        .entries.sortedByDescending { it.value }
        // A category named "Other" is folded like the rest, so "Other" is listed once.
        .filter { it.key != "Other" }
        .take(5)
        .map { it.key }
    // Each month keeps only the top keys plus one "Other" holding the rest; with top [Food], {Food
    // 100, Gym 20, Other 5} becomes {Food 100, Other 25}.
    val cats = (top + "Other") to data.map { (m, mp) ->
        m to (mp.filterKeys { it in top } + ("Other" to mp.filterKeys { it !in top }.values.sum()))
    }
    var subTab by remember { mutableIntStateOf(0) }
    var exportDialog by remember { mutableStateOf(false) }
    // Kept as a MutableState so items can set the target directly, while drillDown reads and
    // clears the same state.
    val drill = remember { mutableStateOf<DrillDownTarget?>(null) }
    var drillDown by drill

    LazyColumn(
        contentPadding = PaddingValues(bottom = 32.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { MonthNav(month.toLabel(), onPrev, onNext) }
        item { DateExploreRow(onOpen = onExplore, onExport = { exportDialog = true }) }
        item { InsightsSubTabs(selectedIndex = subTab, insights = mine, onSelect = { subTab = it }) }

        // Only indices 0, 1 and 2 add items; any other value leaves just the three header rows.
        when (subTab) {
            0 -> {
                // Needs, wants and savings against the month's income (50/30/20).
                item { Card(Modifier.fillMaxWidth()) { BudgetHealthContent(s, c, all, month, drill)(this) } }

                if (month == now) item {
                    AnalysisRunwayItem(today, s, month, c)
                }

                item {
                    PredictedCard(month, txs, c) { drillDown = it }
                }

                item {
                    Wrapped(s, c, bills, month, txs)
                }

                item {
                    AnalysisWeekdayItem(month, today, c, txsState)
                }
            }
            1 -> {
                item {
                    with(AnalysisPatternsItem(mine, txsState, month, drill, c)) { Item() }
                }

                item { Flags(flags, c) }

                item {
                    AnalysisRecurringItem(now, txsState, all, drill, c)(this)
                }
            }
            2 -> {
                item {
                    AnalysisCategoryItem(s, budgets, month, all, drill)(this)
                }

                item { with(ThisVsLastMonthItem(s, last, all, month, drill, c)) { invoke() }
                }

                item {
                    AnalysisSixMonthsItem(cats)
                }

                // Called directly in the list scope rather than inside item, and given a lambda so
                // it reads txs when it needs them.
                SpendingPaceItem(month, today, c) { txs }

                item {
                    with(BiggestPurchasesItem(month, txsState, all, drill)) { Item() }
                }

                item {
                    with(TopMerchantsItem(month, txsState, all, drill)) { Item() }
                }
            }
        }
    }

    // Drawn outside the LazyColumn so it stays open whatever the list scrolls to.
    if (exportDialog) {
        ExportDialog(all, cfg.ownNames) { exportDialog = false }
    }

    // A single drill-down dialog, switched by the target.
    drillDown?.let { DrillDownDialog(it, vm) { drillDown = null } }
}

/**
 * Connected pace lines (Round caps) for the current and previous month,
 * scaled to the larger final value.
 */
@Composable
fun Pace(cur: List<Long>, prev: List<Long>, curColor: Color, prevColor: Color) {
    // n is at least 2 so n - 1 is never zero; both lines share this x spacing, so a shorter series
    // stops early. With cur [0, 50, 100] and prev [0, 40, 80, 120], n is 4, top is 120, and cur's
    // last point sits at two thirds of the width and a sixth of the height from the top.
    val n = maxOf(cur.size, prev.size, 2)
    val top = maxOf(cur.lastOrNull() ?: 0L, prev.lastOrNull() ?: 0L, 1L)
    Canvas(Modifier.fillMaxWidth().height(130.dp)) {
        // The previous month is drawn first so the current line paints over it.
        for ((v, color, width) in listOf(Triple(prev, prevColor, 2.dp), Triple(cur, curColor, 3.dp))) {
            // A series of fewer than two points is not drawn.
            if (v.size > 1) {
                val path = Path()
                for ((i, x) in v.withIndex()) {
                    val px = size.width * i / (n - 1)
                    val py = size.height * (1 - x.toFloat() / top)
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                drawPath(path, color, style = Stroke(width.toPx(), cap = StrokeCap.Round))
            }
        }
    }
}

/** Bars per weekday; the busiest day is emphasized and labelled with its amount. */
@Composable
fun Weekdays(values: List<Long>, color: Color) {
    val tm = rememberTextMeasurer()
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val top = maxOf(values.maxOrNull() ?: 0L, 1L)
    // Index of the first maximum; an empty list gives -1, so no bar is emphasized.
    val hi = values.indexOf(values.maxOrNull())   // emphasize the busiest day
    Canvas(Modifier.fillMaxWidth().height(130.dp)) {
        // 36dp is reserved: bars stand on a baseline at h + 18dp and day labels sit 14dp above the
        // bottom.
        val h = size.height - 36.dp.toPx()
        // Slots are a seventh of the width, so the layout expects seven values.
        val slot = size.width / 7
        val bw = slot * 0.5f
        values.forEachIndexed { i, v ->
            val x = i * slot + slot / 2
            // At most h, reached by the busiest day.
            val bh = v * h / top
            drawRoundRect(
                color.copy(alpha = if (i == hi) 1f else 0.55f),
                Offset(x - bw / 2, h + 18.dp.toPx() - bh), Size(bw, bh), CornerRadius(4.dp.toPx()),
            )
            val r = tm.measure(DAYS[i], TextStyle(label, fontSize = 11.sp))
            drawText(r, topLeft = Offset(x - r.size.width / 2f, size.height - 14.dp.toPx()))
            // The amount is drawn 16dp above the bar top, and only when the busiest value is
            // positive.
            if (i == hi && v > 0) {
                val rv = tm.measure(money(v), TextStyle(label, fontSize = 11.sp))
                drawText(rv, topLeft = Offset(x - rv.size.width / 2f, h + 18.dp.toPx() - bh - 16.dp.toPx()))
            }
        }
    }
}

/**
 * Stacked monthly columns split by the given categories in their order,
 * with a small gap between segments and the month name under each column.
 */
@Composable
fun Stacked(data: List<Pair<YearMonth, Map<String, Long>>>, cats: List<String>) {
    val tm = rememberTextMeasurer()
    val label = MaterialTheme.colorScheme.onSurfaceVariant
    val palette = cats.map { catColor(it) }
    // maxOf throws on an empty list, and slot divides by data.size, so data must not be empty.
    val top = data.maxOf { (_, m) -> m.values.sum() }.coerceAtLeast(1L)
    Canvas(Modifier.fillMaxWidth().height(150.dp)) {
        val h = size.height - 20.dp.toPx()
        val slot = size.width / data.size
        val bw = slot * 0.5f
        val gap = 2.dp.toPx()
        data.forEachIndexed { i, (m, mp) ->
            val x = i * slot + slot / 2
            // Segments stack upward from the baseline in cats order; values for keys not in cats
            // add to top but draw nothing.
            var y = h
            cats.forEachIndexed { ci, cat ->
                val v = mp[cat] ?: 0L
                if (v > 0) {
                    val sh = v * h / top
                    y -= sh
                    // The gap is taken from each segment's height, but a segment is kept at least
                    // 1px tall.
                    drawRect(palette[ci], Offset(x - bw / 2, y), Size(bw, (sh - gap).coerceAtLeast(1f)))
                }
            }
            // The short month name follows the device's default locale.
            val r = tm.measure(m.month.getDisplayName(java.time.format.TextStyle.SHORT, Locale.getDefault()),
                TextStyle(label, fontSize = 11.sp))
            drawText(r, topLeft = Offset(x - r.size.width / 2f, h + 6.dp.toPx()))
        }
    }
}
