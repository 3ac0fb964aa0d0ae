// Stand-in for the phone's SMS inbox (content://sms, content://sms/inbox), used by the start and the tests.
// Serves rows (_id, address, body, date) from a plain text file, one SMS a line: id|address|epochMillis|body
// (the body may contain '|'; blank lines and lines starting with '#' are skipped).
package com.norraren.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import java.io.File

class FakeSmsProvider : ContentProvider() {
    companion object {
        /** The inbox file; set it before a query, or pass -Dnorraren.inbox=PATH. */
        @JvmStatic var file: File = File(System.getProperty("norraren.inbox") ?: "stubs/inbox.txt")
        val COLUMNS = arrayOf("_id", "address", "body", "date")
    }

    private class Sms(val id: Long, val address: String, val date: Long, val body: String)

    private fun rows(): List<Sms> = if (!file.exists()) emptyList() else file.readLines()
        .filter { it.isNotBlank() && !it.startsWith("#") }
        .map { it.split('|', limit = 4).let { p -> Sms(p[0].trim().toLong(), p[1].trim(), p[2].trim().toLong(), p[3]) } }

    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        if (uri.pathSegments.isNotEmpty() && uri.pathSegments != listOf("inbox")) return null
        val cols = projection ?: COLUMNS
        val sorted = when (sortOrder?.trim()?.lowercase()?.replace(Regex("\\s+"), " ")) {
            "date desc" -> rows().sortedByDescending { it.date }
            "date", "date asc" -> rows().sortedBy { it.date }
            else -> rows()
        }
        return MatrixCursor(cols).apply {
            for (s in sorted) addRow(cols.map {
                when (it) { "_id" -> s.id; "address" -> s.address; "body" -> s.body; "date" -> s.date; else -> null }
            })
        }
    }

    /** Appends an SMS to the file (e.g. before a test sends SMS_RECEIVED); a missing _id or date gets the next id / now. */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = values?.getAsLong("_id") ?: ((rows().maxOfOrNull { it.id } ?: 0L) + 1)
        val date = values?.getAsLong("date") ?: System.currentTimeMillis()
        val body = values?.getAsString("body").orEmpty().replace('\n', ' ')
        file.appendText("$id|${values?.getAsString("address").orEmpty()}|$date|$body\n")
        return Uri.withAppendedPath(Uri.parse("content://sms/inbox"), id.toString())
    }

    override fun getType(uri: Uri): String? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
}
