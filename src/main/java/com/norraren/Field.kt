/*
 * Describes a labelled input whose starting text and numeric flag are optional.
 */
package com.norraren

class Field(val label: String, val initial: String = "", val numeric: Boolean = true)
