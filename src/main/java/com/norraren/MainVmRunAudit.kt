package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Reads the configured senders' messages off the main thread and publishes to [MainVm.auditItems]
 * those that are allowed, were parsed or look financial.
 */
internal fun MainVm.runAudit() {
    viewModelScope.launch {
        auditItems.value = withContext(Dispatchers.IO) {
            SmsImporter.read(app, cfg.value.senders, true).filter {
                // Keeps a message if it is allowed, parsed or looks financial; drops it only when
                // all three fail.
                !(!it.allowed && it.parsed == null && !SmsParser.looksFinancial(it.body))
            }
        }
    }
}
