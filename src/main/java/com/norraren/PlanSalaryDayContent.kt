/*
 * Renders the payday split of a salary. With no split it shows a hint built from the configured
 * savings percentage. Otherwise it draws a colored bar in proportion to the parts, labeled rows
 * for bills, savings and spending, and a warning when spending goes negative.
 */
package com.norraren

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.PlanSalaryDayContent(split: Split?, ink: Ink, cfg: State<Cfg>) {
    if (split == null) {
        Muted("Add your salary as income and this will split it: bills first, then ${cfg.value.savingsPct}% saved, the rest to spend.")
    } else {
        Text("Salary ${money(split.salary)} →", style = MaterialTheme.typography.titleSmall)
        // Bar split in proportion to bills, savings and what is left to spend
        Row(Modifier.fillMaxWidth().height(14.dp), horizontalArrangement = Arrangement.spacedBy(2.dp), verticalAlignment = Alignment.Top) {
            // Negative spend is clamped to zero so it cannot become a negative bar weight; e.g.
            // bills 4000, save 2000, spend 4000 gives widths in the ratio 2:1:2.
            for ((v, col) in listOf(split.bills to ink.warn, split.save to ink.savings, split.spend.coerceAtLeast(0L) to ink.income))
                // Zero segments are skipped because Compose rejects a weight of zero.
                if (v > 0) Box(Modifier.weight(v.toFloat()).fillMaxHeight().background(col, RoundedCornerShape(4.dp)))
        }
        Row2("Bills (recurring)", money(split.bills))
        Row2("Save ${cfg.value.savingsPct}%", money(split.save), ink.savings)
        // This row shows the real value, which may be negative, in the alert color, even though
        // the bar clamped it.
        Row2("Free to spend", money(split.spend), if (split.spend < 0) ink.alert else Color.Unspecified)
        if (split.spend < 0) Muted("Your bills and saving target exceed this salary.")
        Muted("Move the saving amount on payday so it isn't spent by accident. Change the % in More.")
    }
}
