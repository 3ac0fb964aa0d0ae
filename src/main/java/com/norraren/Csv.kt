/*
 * Converts transactions to and from CSV text with a fixed eight-column header. toCsv writes the
 * header, then one line per transaction, quoting free-text fields. parseCsv scans the text into
 * rows with a quote-aware loop, then rebuilds Tx values and skips rows that do not parse.
 */
package com.norraren

// CSV export/import.

private const val HEADER = "type,amountMinor,currency,merchant,note,timestamp,smsId,category"

/**
 * Quotes the value and doubles inner quotes only when it holds a comma, quote or newline, so a"b,c
 * becomes "a""b,c".
 */
private fun esc(s: String): String =
    if (s.any { it == ',' || it == '"' || it == '\n' }) "\"" + s.replace("\"", "\"\"") + "\"" else s

fun toCsv(txs: List<Tx>): String =
    HEADER + "\n" + txs.joinToString("\n") { t ->
        listOf(t.type.name, t.amountMinor, t.currency, esc(t.merchant), esc(t.note),
            t.timestamp, t.smsId ?: "", t.category ?: "").joinToString(",")
    }

// Quote-aware split handling embedded commas, newlines and doubled quotes.
fun parseCsv(text: String): List<Tx> {
    val rows = mutableListOf<List<String>>()
    var row = mutableListOf<String>()
    val cell = StringBuilder()
    var inQ = false
    var i = 0
    while (i < text.length) {
        val c = text[i]
        when {
            // Inside quotes, two quotes in a row stand for one literal quote, and i++ skips the
            // second one.
            inQ && c == '"' && text.getOrNull(i + 1) == '"' -> { cell.append('"'); i++ }
            c == '"' -> inQ = !inQ
            !inQ && c == ',' -> { row.add(cell.toString()); cell.setLength(0) }
            // trimEnd strips trailing whitespace, such as a carriage return, from the last cell of
            // each line.
            !inQ && c == '\n' -> { row.add(cell.toString().trimEnd()); cell.setLength(0); rows.add(row); row = mutableListOf() }
            else -> cell.append(c)
        }
        i++
    }
    // Keeps a final row that has no trailing newline.
    if (cell.isNotEmpty() || row.isNotEmpty()) { row.add(cell.toString().trimEnd()); rows.add(row) }
    // drop(1) discards the header row. Rows with fewer than eight cells, an unknown type, or a
    // non-numeric amount or timestamp become null and are dropped.
    return rows.drop(1).mapNotNull { r ->
        if (r.size < 8) return@mapNotNull null
        val type = runCatching { TxType.valueOf(r[0]) }.getOrNull() ?: return@mapNotNull null
        Tx(
            amountMinor = r[1].toLongOrNull() ?: return@mapNotNull null, merchant = r[3],
            type = type, currency = r[2], note = r[4],
            timestamp = r[5].toLongOrNull() ?: return@mapNotNull null,
            smsId = r[6].toLongOrNull(), category = r[7].ifEmpty { null },
        )
    }
}
