package com.norraren

/** Split of a salary into bills / save / spend. */
data class Split(val salary: Long, val bills: Long, val save: Long, val spend: Long)
