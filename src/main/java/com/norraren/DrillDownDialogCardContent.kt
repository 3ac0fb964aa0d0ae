/*
 * Shows a summary of three labelled figures that the caller supplies, laid out as centred columns
 * in one row. Money values go through money, and the count comes from the list's size.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Card body of the drill-down dialog: total, count and average side by side.
@Composable
internal fun ColumnScope.DrillDownDialogCardContent(
    total: Long,
    ink: Ink,
    facts: List<Fact>,
    avg: Long,
) {
    // SpaceAround gives each column equal space on both sides, and Top alignment keeps the three
    // labels level if one value wraps.
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceAround,
        verticalAlignment = Alignment.Top,
    ) {
        Column( horizontalAlignment = Alignment.CenterHorizontally, ) {
            Text("Total", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // Only the total takes the expense colour from ink; the average uses the default text
            // colour.
            Text(money(total), color = ink.expense, fontWeight = FontWeight.Bold)
        }
        Column( horizontalAlignment = Alignment.CenterHorizontally, ) {
            Text("Count", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // Shows the list size with a "×" suffix, so three facts show "3×" and an empty list
            // shows "0×".
            Text("${facts.size}×", fontWeight = FontWeight.Bold)
        }
        Column( horizontalAlignment = Alignment.CenterHorizontally, ) {
            Text("Average", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall)
            // The average is not worked out here, so nothing ties it to total divided by the
            // count.
            Text(money(avg), fontWeight = FontWeight.Bold)
        }
    }
}
