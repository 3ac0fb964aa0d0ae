package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch

/** Scan the inbox for new transactions, then report how many were added. */
internal fun MainVm.scan(onDone: (Int) -> Unit) = viewModelScope.launch { onDone(SmsImporter.import(app, dao)); changed() }
