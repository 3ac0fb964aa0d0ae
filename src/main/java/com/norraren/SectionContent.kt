/*
 * Renders a list of grouped rows, each with a label, its measured value, a proportional bar and a
 * count/avg/max line. The shared MutableState holders drive it: the chosen measure and dimension
 * shape what each row shows, and a non-null secondary dimension adds a one-line breakdown under
 * every row. Tapping a row writes a DrillDownTarget into drillDownState, carrying that group's
 * facts for whatever reads that state.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** The grouped bar rows: tap → drill-down, optional two-level nesting under each row. */
internal class SectionContent(
    private val rows: List<Group>,
    private val measureState: MutableState<Measure>,
    private val dimState: MutableState<Dim>,
    private val thenState: MutableState<Dim?>,
    private val drillDownState: MutableState<DrillDownTarget?>,
    private val top: Long, private val ink: Ink, private val sum: Long,
) {
    @Composable
    fun ColumnScope.Content() {
        if (rows.isEmpty()) Muted("Nothing matches. Try a longer period.")
        // Only the first 30 rows are drawn; the note at the end reports the full count when more
        // exist.
        rows.take(30).forEach { g ->
            Column(
                Modifier.fillMaxWidth().clickable {
                    // The dimension label is read when the tap happens, so the subtitle reflects
                    // the dimension selected at that moment.
                    drillDownState.value = DrillDownTarget(
                        "${g.label} (${g.count}×)",
                        "${dimState.value.label} · Total: ${money(g.total)} · Avg: ${money(g.avg)}",
                        g.facts,
                    )
                }.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(g.label, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1)
                    val v = g.value(measureState.value)
                    // The share of sum is shown only for TOTAL and COUNT; for example, v = 250
                    // with sum = 1000 gives " · 25%".
                    Text(fmt(measureState.value, v) +
                        if (measureState.value == Measure.TOTAL || measureState.value == Measure.COUNT)
                            " · ${100 * v / sum}%" else "")
                }
                // Bar length is this row's value as a fraction of top, so 50 against a top of 200
                // fills 0.25.
                Bar(g.value(measureState.value).toFloat() / top, catColorOr(g.label, dimState.value, ink.expense))
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Muted("${g.count}× · avg ${money(g.avg)} · max ${money(g.max)}")
                    Text("Drill down →", color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelSmall)
                }
                // When a secondary dimension is set, this row's facts are regrouped by it and the
                // first three resulting groups are listed with their values.
                val d = thenState.value
                if (d != null) Muted(
                    "↳ " + aggregate(g.facts, d, measureState.value).take(3)
                        .joinToString(" · ") { "${it.label} ${fmt(measureState.value, it.value(measureState.value))}" },
                )
            }
        }
        if (rows.size > 30) Muted("Top 30 of ${rows.size}.")
    }
}
