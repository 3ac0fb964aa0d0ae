/*
 * Shows the user's assets as a list section inside a lazy list, with each row giving the name,
 * formatted value and a delete button. It talks to the rest of the screen through two shared
 * mutable holders. Tapping a name or the add button writes `target` and sets `dlg` to "asset",
 * which whatever observes `dlg` can use to open an editor. Deletion skips those holders and calls
 * the view model directly.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class PlanInvestmentsItem(
    private val assets: State<List<Asset>>,
    private val target: MutableState<Any?>,
    private val dlg: MutableState<String?>,
    private val vm: MainVm,
) {

    @Composable
    fun LazyItemScope.Content() {
        Section("Investments & assets") {
            // With no assets a muted hint replaces the rows, but the add button below still
            // renders.
            if (assets.value.isEmpty()) Muted("EGX portfolio, gold, certificates... They count toward net worth and your freedom number.")
            assets.value.forEach { a ->
                Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
                    // Both holders change in one click, so an observer of `dlg` finds the tapped
                    // asset already in `target`.
                    Text(a.name, Modifier.clickable { target.value = a; dlg.value = "asset" })
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(money(a.valueMinor))
                        // Deletion is keyed by the asset's name rather than by the object itself.
                        TextButton({ vm.deleteAsset(a.name) }) { Icon(Icons.Default.Delete, null) }
                    }
                }
            }
            // A null target opens the asset dialog for a new entry.
            TextButton({ target.value = null; dlg.value = "asset" }) {
                Icon(Icons.Default.Add, null); Spacer(Modifier.width(6.dp)); Text("Add investment / asset")
            }
        }
    }
}
