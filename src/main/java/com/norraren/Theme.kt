/*
 * Chooses colours by the system dark-mode setting: ink() returns one of two six-colour Ink
 * palettes, NorrarenTheme applies one of two Material colour schemes, and catColor maps a category
 * name to a fixed colour pair. Each one reads isSystemInDarkTheme, so all three agree on the mode.
 */
package com.norraren

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Arguments are positional, so both palettes must list their six colours in the same order for
 * each slot to mean the same thing in light and dark.
 */
private val LightInk = Ink(
    Color(0xFF2A78D6), Color(0xFFEB6834), Color(0xFF1BAF7A), Color(0xFFC62828),
    Color(0xFFB57A00), Color(0xFF8A8A85),
)
private val DarkInk = Ink(
    Color(0xFF3987E5), Color(0xFFD95926), Color(0xFF199E70), Color(0xFFEF7C7C),
    Color(0xFFE0A100), Color(0xFF9A9A94),
)

/**
 * Roles not named here keep the defaults of lightColorScheme and darkColorScheme.
 */
private val light = lightColorScheme(
    primary = Color(0xFF0F6E5A), onPrimary = Color.White,
    primaryContainer = Color(0xFFCDEBDF), onPrimaryContainer = Color(0xFF00382C),
    background = Color(0xFFF7F8F6), surface = Color(0xFFF7F8F6),
    surfaceContainer = Color(0xFFEEF1EE), surfaceContainerLow = Color(0xFFFFFFFF),
)
private val dark = darkColorScheme(
    primary = Color(0xFF6FD1B6), onPrimary = Color(0xFF00382C),
    primaryContainer = Color(0xFF0B4E40), onPrimaryContainer = Color(0xFFCDEBDF),
    background = Color(0xFF111413), surface = Color(0xFF111413),
    surfaceContainer = Color(0xFF232826), surfaceContainerLow = Color(0xFF1A1E1C),
)

@Composable fun ink(): Ink = if (isSystemInDarkTheme()) DarkInk else LightInk

/** Stable per-category colour, picking the light/dark variant to match the system theme. */
@Composable
fun catColor(cat: String): Color {
    val d = isSystemInDarkTheme()
    // Names match exactly and are case-sensitive; any other name gets the grey pair, and Groceries
    // uses one colour in both modes. For example, "Food" in dark mode yields 0xFFD95926.
    return Color(
        when (cat) {
            "Groceries"     -> 0xFF008300
            "Transport"     -> if (d) 0xFF3987E5 else 0xFF2A78D6
            "Food"          -> if (d) 0xFFD95926 else 0xFFEB6834
            "Bills"         -> if (d) 0xFFC98500 else 0xFFEDA100
            "Shopping"      -> if (d) 0xFFD55181 else 0xFFE87BA4
            "Entertainment" -> if (d) 0xFF9085E9 else 0xFF6250D6
            "Health"        -> if (d) 0xFFE66767 else 0xFFE34948
            "Education"     -> if (d) 0xFF199E70 else 0xFF1BAF7A
            else            -> if (d) 0xFF9A9A94 else 0xFF8A8A85
        },
    )
}

@Composable
fun NorrarenTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) dark else light, content = content)
}
