/*
 * Shows net worth as a bold total above rows for accounts, assets and card debt.
 */
package com.norraren

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

@Composable
internal fun ColumnScope.PlanNetWorthContent(cash: Long, assetTotal: Long, owed: Long) {
    // The total is cash plus assets minus owed, e.g. 5000 + 20000 − 3000 = 22000; the debt row
    // adds its own minus sign in front of owed.
    Text("${money(cash + assetTotal - owed)} EGP", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
    Row2("Accounts", money(cash))
    Row2("Investments & assets", money(assetTotal))
    Row2("Card debt", "−" + money(owed))
}
