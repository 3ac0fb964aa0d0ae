package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Store a rule mapping [t]'s merchant key to category [c], re-tag the matching transactions, then refresh. */
internal fun MainVm.recategorize(t: Tx, c: String) {
    // changed() runs only after both writes, so the refresh sees them.
    viewModelScope.launch {
        val k = Categorizer.key(t.merchant)
        dao.upsertRule(Rule(k, c)); dao.recategorize(k, c); changed()
    }
}
