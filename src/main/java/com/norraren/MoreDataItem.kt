/*
 * Wraps the data buttons in a list item under a Data section, forwarding the three callbacks.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.MoreDataItem(onScanSms: () -> Unit, onExport: () -> Unit, onImport: () -> Unit) {
    Section("Data") { MoreDataContent(onScanSms, onExport, onImport) }
}
