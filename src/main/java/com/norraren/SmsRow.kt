package com.norraren

/** One SMS with its sender check and parse result. */
data class SmsRow(
    val id: Long,
    val sender: String,
    val date: Long,
    val body: String,
    val allowed: Boolean,
    val parsed: SmsParser.Parsed?,
)
