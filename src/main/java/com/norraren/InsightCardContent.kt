/*
 * Draws one insight as a padded row with a 10dp dot in the savings colour beside a text column
 * holding a bold title and a muted detail line. A drill-down hint is added only when the insight
 * has facts. The function has a ColumnScope receiver, so it can only be called inside a
 * Column-like scope.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.InsightCardContent(c: Ink, ins: Insight) =
    Row(
        Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Dot(c.savings, 10.dp)
        // The weight of 1f gives this column all the width left after the dot and the 12dp gap, so
        // long text wraps here.
        Column(
            Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(ins.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Text(ins.detail, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            // The hint shows only when there is at least one fact, and it reports facts.size:
            // three facts read "drill down into 3 transactions".
            if (ins.facts.isNotEmpty()) {
                Text(
                    "Tap to drill down into ${ins.facts.size} transactions & raw SMS →",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
