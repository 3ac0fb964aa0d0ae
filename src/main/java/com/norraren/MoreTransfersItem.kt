/*
 * Builds the Transfers & SMS section from the caller's Cfg state. Own names and allowed senders
 * are shown read-only, and names are edited by raising the caller's namesDlg flag. The SMS switch
 * writes through MainVm.set, and the two bottom buttons just invoke the supplied lambdas.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun LazyItemScope.MoreTransfersItem(
    cfg: State<Cfg>,
    namesDlg: MutableState<Boolean>,
    onAudit: () -> Unit,
    onExplore: () -> Unit,
    vm: MainVm,
) = Section("Transfers & SMS") {
    // An empty list falls back to the word none, whereas the senders row below has no such
    // fallback.
    Row2("My names / account numbers", cfg.value.ownNames.joinToString().ifEmpty { "none" })
    Muted("Transfers to anyone matching these are treated as moves between your own accounts. Example: sam k, 000-123")
    TextButton({ namesDlg.value = true }) { Text("Edit names") }
    Row2("Allowed SMS senders", cfg.value.senders.joinToString())
    // The switch's checked state comes only from cfg.value.showSms, so it moves only once the
    // value written by vm.set comes back through cfg.
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Show the SMS under each transaction")
            Muted("Or tap a transaction and choose Show original SMS.")
        }
        // The setting is stored as "1" / "0"
        Switch(cfg.value.showSms, { vm.set("showSms", if (it) "1" else "0") })
    }
    TextButton(onExplore) { Text("Explore transactions") }
    TextButton(onAudit) { Text("Audit transactions") }
}
