/*
 * Renders each card balance as a tappable block inside a "Credit cards" section, and tapping one
 * stores that balance in the shared target state and sets dlg to "limit". When cfg holds a limit
 * for the card's account, it derives the amount owed and the share used from the limit and the
 * available minor units. Above 30% use, the text and bar switch to the warning ink.
 */
package com.norraren

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Credit-card limits and utilisation, shown as a lazy list item
class PlanCreditCardsItem(
    private val cards: List<Balance>,
    private val cfg: State<Cfg>,
    private val target: MutableState<Any?>,
    private val dlg: MutableState<String?>,
    private val ink: Ink,
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        Section("Credit cards") {
            if (cards.isEmpty()) Muted("Cards appear after a card SMS that shows the available limit.")
            cards.forEach { b ->
                val limit = cfg.value.limits[b.account]
                Column(
                    // Tapping a card opens the limit dialog for that card
                    Modifier.clickable(onClick = remember(b) { { target.value = b; dlg.value = "limit" } }),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Row2(b.account, "available ${money(b.amountMinor)}")
                    if (limit == null) {
                        Muted("Tap to enter this card's limit and see what you owe.")
                    } else {
                        // Owed is clamped to zero when available exceeds the limit; e.g. limit
                        // 50000, available 35000 gives owed 15000 and used 0.3, which is not above
                        // 0.3, so no warning.
                        val owed = (limit - b.amountMinor).coerceAtLeast(0); val used = owed.toFloat() / limit
                        Row2(
                            "Owed ${money(owed)} of ${money(limit)}", "${(used * 100).toInt()}% used",
                            color = if (used > 0.3f) ink.warn else Color.Unspecified,
                        )
                        Bar(used, if (used > 0.3f) ink.warn else ink.savings)
                        Muted("Pay in full each month to avoid interest; keep use under 30%.")
                    }
                }
            }
        }
    }
}
