/*
 * Puts BiggestPurchasesContent inside a Section titled "Biggest Purchases" so it can be emitted as
 * a lazy list item, passing its four values through unchanged.
 */
package com.norraren

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.YearMonth

internal class BiggestPurchasesItem(
    private val month: YearMonth, private val txs: State<List<Tx>>,
    private val all: List<Fact>, private val drillDown: MutableState<DrillDownTarget?>
) {
    /**
     * A fresh content object is built on every composition and holds no state itself, since state
     * lives in txs and drillDown.
     */
    @Composable
    fun LazyItemScope.Item() =
        Section("Biggest Purchases") { with(BiggestPurchasesContent(month, txs, all, drillDown)) { Content() } }
}
