/*
 * One recurring charge, with its typical amount in minor units.
 */
package com.norraren

data class Recurring(val merchant: String, val typicalMinor: Long, val day: Int, val paidThisMonth: Boolean)
