/*
 * Writes the rows from dao.allOnce() as CSV to the chosen document on the IO dispatcher, then
 * tells done whether the write succeeded.
 */
package com.norraren

import android.net.Uri
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

fun MainVm.export(uri: Uri, done: (Boolean) -> Unit) = viewModelScope.launch {
    val ok = runCatching {
        withContext(Dispatchers.IO) {
            // A null stream throws here, so done receives false.
            app.contentResolver.openOutputStream(uri)!!.use { out ->
                out.write(toCsv(dao.allOnce()).toByteArray())
            }
        }
    }.isSuccess
    done(ok)
}
