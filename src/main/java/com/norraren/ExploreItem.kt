/*
 * Renders a section of chip rows and a switch for choosing the primary grouping, an optional
 * secondary grouping, the measure, the period, the transaction type, and whether moves between the
 * user's own accounts count. Each control reads one of the six state holders passed in and writes
 * the user's choice straight back, so whatever owns those states sees the change on recomposition.
 * The two grouping rows depend on each other: "Then by" never offers the current primary grouping.
 */
package com.norraren

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** The interactive "Slice your money" builder. */
internal class ExploreItem(
    private val dimState: MutableState<Dim>,
    private val thenState: MutableState<Dim?>,
    private val measureState: MutableState<Measure>,
    private val monthsState: MutableIntState,
    private val typeState: MutableState<TxType>,
    private val ownState: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
        Section("Slice your money") {
            Muted("Group by")
            Chips(Dim.entries, dimState.value, { it.label }) {
                dimState.value = it
                // A secondary grouping equal to the primary one is cleared.
                if (thenState.value == it) thenState.value = null
            }

            Muted("Then by")
            // The list is rebuilt on each recomposition, with null first so "None" is always
            // offered.
            Chips(listOf<Dim?>(null) + Dim.entries.filter { it != dimState.value },
                thenState.value, { it?.label ?: "None" }) { thenState.value = it }

            Muted("Measure")
            Chips(Measure.entries, measureState.value, { it.label }) { measureState.value = it }

            Muted("Period")
            // PERIODS pairs a month count with its label, and first throws if monthsState holds a
            // count that is not in PERIODS.
            Chips(PERIODS, PERIODS.first { it.first == monthsState.intValue },
                { it.second }) { monthsState.intValue = it.first }

            Muted("Type")
            // The label comes from the enum name, so a constant named FOO_BAR would show as
            // "Foo_bar", keeping the underscore.
            Chips(TxType.entries, typeState.value,
                { t -> t.name.lowercase().replaceFirstChar { it.uppercase() } }) { typeState.value = it }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The weight makes the text take the remaining width, which pushes the switch to
                // the row's end.
                Text("Include moves between my accounts", Modifier.weight(1f))
                Switch(checked = ownState.value, onCheckedChange = { ownState.value = it })
            }
        }
    }
}
