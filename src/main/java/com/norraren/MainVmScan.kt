package com.norraren

import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Scan the inbox (off the main thread) for new transactions, then report how many were added. */
internal fun MainVm.scan(onDone: (Int) -> Unit) = viewModelScope.launch { onDone(withContext(Dispatchers.IO) { SmsImporter.import(app, dao) }); changed() }
