/*
 * Renders the data actions as three buttons, each calling a callback the caller supplies, followed
 * by a muted privacy note.
 */
package com.norraren

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun ColumnScope.MoreDataContent(onScanSms: () -> Unit, onExport: () -> Unit, onImport: () -> Unit) {
    // No logic lives here; each button only invokes the callback passed in for it.
    TextButton(onClick = onScanSms) { Text("Scan recent bank SMS for transactions") }
    TextButton(onClick = onExport) { Text("Export transactions (CSV)") }
    TextButton(onClick = onImport) { Text("Import transactions (CSV)") }
    Muted("Everything stays on this phone. The CSV is not encrypted — keep it somewhere private. Raw SMS text is not exported.")
}
