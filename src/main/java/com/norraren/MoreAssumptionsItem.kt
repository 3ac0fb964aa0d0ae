/*
 * Shows the assumptions settings as a list item by wrapping MoreSavingsContent in an Assumptions
 * section, forwarding config and both toggle states unchanged.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

@Composable
internal fun LazyItemScope.MoreAssumptionsItem(cfg: State<Cfg>, showAssumptions: MutableState<Boolean>, showFxRates: MutableState<Boolean>) {
    Section("Assumptions") { MoreSavingsContent(cfg, showAssumptions, showFxRates) }
}
