/*
 * Shows the plan percentages and the foreign-currency rate map from the caller's Cfg state. Each
 * button only sets its caller-owned flag to true, and nothing here writes the config or resets a
 * flag.
 */
package com.norraren

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
fun ColumnScope.MoreSavingsContent(cfg: State<Cfg>, dlg: MutableState<Boolean>, fxDlg: MutableState<Boolean>) {
    Row2("Saving target (% of salary)", "${cfg.value.savingsPct}%")
    Row2("Expected investment return / year", "${cfg.value.returnPct}%")
    Row2("Expected inflation / year", "${cfg.value.inflationPct}%")
    Muted("Used for the salary plan and the 'years to freedom' estimate (in today's money). Defaults are guesses — set your own.")
    TextButton({ dlg.value = true }) { Text("Edit plan settings") }
    // Each entry renders as key then value, comma-joined, so USD 50 and EUR 55 become USD 50, EUR
    // 55.
    Row2("Foreign card spending (EGP per unit)", cfg.value.fx.entries.joinToString { "${it.key} ${it.value}" })
    Muted("Card SMS in USD, EUR... are converted to EGP with these rates. Your bank's rate differs a little, so adjust to match your statement.")
    TextButton({ fxDlg.value = true }) { Text("Edit rates") }
}
