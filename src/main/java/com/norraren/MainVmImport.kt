package com.norraren

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.BufferedReader
import java.io.InputStreamReader

fun MainVm.import(uri: Uri, done: (Int) -> Unit) = viewModelScope.launch {
    var n = 0
    // Failures are swallowed, so n keeps the rows inserted before the error. Runs off the main thread.
    withContext(Dispatchers.IO) { runCatching {
        val text = BufferedReader(
            InputStreamReader(app.contentResolver.openInputStream(uri)!!, Charsets.UTF_8)
        ).use { it.readText() }
        val rows = parseCsv(text)
        // Dedupe so re-importing the same file doesn't duplicate rows.
        for (t in rows) {
            if (dao.duplicates(t.timestamp, t.amountMinor, t.merchant, t.type) == 0) {
                // An insert returning -1 is not counted.
                if (dao.insert(t) != -1L) n++
            }
        }
    } }
    done(n)
    changed()
}
