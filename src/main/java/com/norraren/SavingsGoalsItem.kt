/*
 * Adds one lazy-list item holding a "Savings goals" section with a progress row per goal and a
 * button to start a new one. Buttons set the shared target and dlg states rather than acting
 * directly, except Delete, which calls the view model.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// List item showing each savings goal with its progress and actions.
fun LazyListScope.SavingsGoalsItem(
    goals: List<Goal>, ink: Ink,
    target: MutableState<Any?>, dlg: MutableState<String?>, vm: MainVm
) = item {
    Section("Savings goals") {
        // An empty list shows only this hint, but the "+ New goal" button below still renders.
        if (goals.isEmpty()) Muted("Car, wedding, Hajj, emergency fund — name it, set a target and monthly amount.")
        goals.forEach { g ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row2(g.name, "${money(g.savedMinor)} / ${money(g.targetMinor)}")
                // Fill fraction is saved over target, e.g. 2500 of 10000 gives 0.25.
                Bar(g.savedMinor.toFloat() / g.targetMinor, ink.savings)
                // Left goes negative once savings pass the target, which counts as reached.
                val left = g.targetMinor - g.savedMinor
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    // Months remaining, rounded up
                    Muted(if (left <= 0) "Reached 🎉" else
                        if (g.monthlyMinor > 0) "${(left + g.monthlyMinor - 1) / g.monthlyMinor} months at ${money(g.monthlyMinor)}/month"
                        else "No monthly amount set")
                    Row {
                        // Stores the goal in target alongside the "contribute" key.
                        TextButton({ target.value = g; dlg.value = "contribute" }) { Text("+ Add") }
                        TextButton({ vm.deleteGoal(g) }) { Text("Delete") }
                    }
                }
            }
        }
        // Sets only the dialog key; target is left as it was.
        TextButton({ dlg.value = "goal" }) { Text("+ New goal") }
    }
}
