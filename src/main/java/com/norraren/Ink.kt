package com.norraren

import androidx.compose.ui.graphics.Color

/** Meaning colours. */
data class Ink(
    val income: Color,
    val expense: Color,
    val savings: Color,
    val alert: Color,
    val warn: Color,
    val neutral: Color,
)
