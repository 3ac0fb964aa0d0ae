/*
 * Holds one warning as an integer severity with title and detail text.
 */
package com.norraren

data class Flag(val severity: Int, val title: String, val detail: String)
