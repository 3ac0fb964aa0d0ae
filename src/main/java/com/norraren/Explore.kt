/*
 * Builds an exploration screen from the view model's transactions. It turns them into facts,
 * filters them by type, period and an own-transfer switch, and groups them by a chosen dimension
 * and measure. A single lazy list then shows the builder controls, the grouped rows, mined
 * patterns and an export entry. The filter choices live in remembered state objects handed to the
 * builder and section items, so a change made there re-runs the keyed row computation. A non-null
 * drill-down target or the export flag opens a dialog drawn after the list, and the export dialog
 * shares or copies one generated text.
 */
package com.norraren

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.YearMonth

/**
 * Only category grouping takes the label's own colour; every other dimension gets the fallback, so
 * non-category rows share one colour.
 */
@Composable
internal fun catColorOr(label: String, dim: Dim, fallback: Color): Color = if (dim == Dim.CATEGORY) catColor(label) else fallback

// Period filter options in months; 0 means all time.
internal val PERIODS = listOf(1 to "This month", 3 to "3 months", 6 to "6 months", 12 to "12 months", 0 to "All time")

/**
 * Chips keeps no state: an item shows as selected when it equals `selected`, and a tap only calls
 * onPick, so the caller must update `selected` for the highlight to move.
 */
@OptIn(ExperimentalLayoutApi::class, ExperimentalMaterial3Api::class)
@Composable
fun <T> Chips(items: List<T>, selected: T, label: (T) -> String, onPick: (T) -> Unit) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        items.forEach { item ->
            FilterChip(selected = selected == item, onClick = { onPick(item) }, label = { Text(label(item)) })
        }
    }
}

@Composable
fun Explore(vm: MainVm) {
    // The state object is kept beside its delegated value because the patterns item receives the
    // object itself.
    val txsState = vm.txs.collectAsStateL()
    val txs by txsState
    val cfg by vm.cfg.collectAsStateL()
    // Facts are rebuilt only when the transaction list changes, not on every filter change.
    val all = remember(txs) { facts(txs) }
    // The builder and the grouped rows change these through the state objects.
    val dimState = remember { mutableStateOf(Dim.CATEGORY) }
    val thenState = remember { mutableStateOf<Dim?>(null) }
    val measureState = remember { mutableStateOf(Measure.TOTAL) }
    // The default period of 3 matches the "3 months" entry in PERIODS.
    val monthsState = remember { mutableIntStateOf(3) }
    val typeState = remember { mutableStateOf(TxType.EXPENSE) }
    val ownState = remember { mutableStateOf(false) }
    var export by remember { mutableStateOf(false) }
    val selectedState = remember { mutableStateOf<DrillDownTarget?>(null) }
    val dim by dimState
    val measure by measureState
    val months by monthsState
    val type by typeState
    val own by ownState
    var selected by selectedState

    val now = YearMonth.now()
    val c = ink()
    val rows = remember(all, dim, measure, months, type, own) {
        // With months = 3 the cutoff is three months before the current month, and a month must be
        // strictly later to pass, so the current month and the two before it are kept. months = 0
        // skips the cutoff. Rows in the "Own transfer" category are dropped unless own is on.
        val sel = all.filter {
            it.tx.type == type && (own || it.tx.category != "Own transfer") && (months == 0 || it.month > now.minusMonths(months.toLong()))
        }
        aggregate(sel, dim, measure)
    }
    // Insights depend only on all facts and the current month, so the type, period and own filters
    // do not affect them.
    val insights = remember(all) { mine(all, now) }

    // Both max and sum are clamped to at least 1, so an empty row list or all-zero values still
    // give SectionContent a non-zero value.
    val max = rows.maxOfOrNull { it.value(measure) }?.coerceAtLeast(1L) ?: 1L
    // Any measure other than COUNT is summed as TOTAL, so sum holds the money total even when rows
    // are ranked by another measure.
    val sum = rows.sumOf { it.value(if (measure == Measure.COUNT) Measure.COUNT else Measure.TOTAL) }.coerceAtLeast(1L)

    LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { with(ExploreItem(dimState, thenState, measureState, monthsState, typeState, ownState)) { Content() } }
        item { Section("${measure.label} by ${dim.label}") { with(SectionContent(rows, measureState, dimState, thenState, selectedState, max, c, sum)) { Content() } } }
        item { with(AnalysisPatternsItem(insights, txsState, now, selectedState, c)) { Item() } }

        // Export
        item { exploreExport { export = true } }
    }

    // The dialogs sit outside the list; their dismiss callbacks reset the flag or clear the
    // target, which removes them on the next composition.
    if (export) ExportDialog(all, cfg.ownNames) { export = false }
    selected?.let { tgt -> DrillDownDialog(tgt, vm) { selected = null } }
}

// Counts get a multiplication sign, totals are shown as money.
internal fun fmt(m: Measure, v: Long): String = if (m == Measure.COUNT) "${v}\u00d7" else money(v)

@Composable
fun ExportDialog(all: List<Fact>, ownNames: List<String>, onDismiss: () -> Unit) {
    var uniqueOnly by remember { mutableStateOf(true) }
    var names by remember { mutableStateOf(true) }
    var maskCounts by remember { mutableStateOf(false) }
    // One string feeds the preview, Share and Copy, so what is sent matches the source of the
    // preview. It is recomputed only when one of its four keys changes.
    val text = remember(all, uniqueOnly, names, maskCounts) {
        if (uniqueOnly) exportAnalysisSummary(all, ownNames, names)
        else anonymizedCsv(all, ownNames, names, maskCounts)
    }
    val clipboard = LocalClipboardManager.current
    val ctx = LocalContext.current
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Export for analysis") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Unique merchants & templates", fontWeight = FontWeight.SemiBold)
                        Muted("Compact summary for analysis (avoids dumping thousands of duplicate rows).")
                    }
                    Switch(uniqueOnly, { uniqueOnly = it })
                }
                // These switches are hidden while unique-only is on, but names keeps its last
                // value and is still passed to the summary.
                if (!uniqueOnly) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("Merchant names")
                            Muted("People and your own accounts are never named.")
                        }
                        Switch(names, { names = it })
                    }
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text("SMS wording")
                            Muted("Message text with every number masked.")
                        }
                        Switch(maskCounts, { maskCounts = it })
                    }
                }
                // Only the first six lines are previewed; Share and Copy use the full text.
                val preview = text.lines().take(6).joinToString("\n")
                Text(preview, fontFamily = FontFamily.Monospace, fontSize = 10.sp, maxLines = 6)
                Muted(
                    if (uniqueOnly) "Compact summary across ${all.size} transactions. Ready to share."
                    else "${all.size} rows. Look at the preview before sending."
                )
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val intent = Intent(Intent.ACTION_SEND)
                    .setType("text/plain")
                    .putExtra(Intent.EXTRA_TEXT, text)
                ctx.startActivity(Intent.createChooser(intent, "Share"))
            }) { Text("Share") }
        },
        dismissButton = {
            Row {
                // Copy places the whole generated text on the clipboard, not just the preview.
                TextButton(onClick = { clipboard.setText(AnnotatedString(text)) }) { Text("Copy") }
                TextButton(onClick = onDismiss) { Text("Close") }
            }
        }
    )
}
