package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Set (or clear with a null limit) the budget for [cat]. */
internal fun MainVm.setBudget(cat: String, limitMinor: Long?) { viewModelScope.launch { if (limitMinor == null) dao.deleteBudget(cat) else dao.upsertBudget(Budget(cat, limitMinor)) } }
