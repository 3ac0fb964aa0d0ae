package com.norraren

import java.time.Instant
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * One transaction projected onto the calendar and the named dimensions
 * (channel, bank, card).
 */
class Fact(
    val tx: Tx,
    val channel: String,
    val bank: String,
    val card: String,
    zone: ZoneId,
) {
    /**
     * Epoch millis read in the given zone, so month follows local date, not UTC.
     */
    val at: ZonedDateTime = Instant.ofEpochMilli(tx.timestamp).atZone(zone)
    val month: YearMonth = YearMonth.from(at)
}
