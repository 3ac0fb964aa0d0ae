package com.norraren

import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.io.use

suspend fun MainVm.export(uri: Uri, done: (Boolean) -> Unit) {
    // Any failure, including a null stream from the !! or a write error, reports false.
    val ok = runCatching {
        withContext(Dispatchers.IO) {
            app.contentResolver.openOutputStream(uri)!!.use { out ->
                out.write(toCsv(dao.allOnce()).toByteArray())
            }
        }
    }.isSuccess
    done(ok)
}
