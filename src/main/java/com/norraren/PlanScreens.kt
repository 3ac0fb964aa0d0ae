/*
 * Builds the planning screen and the settings screen of a budgeting app in Jetpack Compose. Each
 * screen collects view-model flows as state and lists its sections in a LazyColumn. The sections
 * get the raw MutableState holders, so they can open a dialog and choose what it edits. Plan keeps
 * one dialog key, so it shows at most one form at a time, while More keeps one flag per dialog.
 * Submit handlers check the typed text, write through the view model, and then clear that state.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import java.time.YearMonth

@Composable
fun Plan(vm: MainVm) {
  val txs by vm.txs.collectAsStateL()
  val balances by vm.balances.collectAsStateL()
  val goals by vm.goals.collectAsStateL()
  // The State holder is kept beside the delegated value because the investments item takes the
  // holder itself.
  val assetsState = vm.assets.collectAsStateL(); val assets by assetsState
  val cfgState = vm.cfg.collectAsStateL(); val cfg by cfgState
  val inkC = ink()
  val now = YearMonth.now()
  // Null means no dialog is shown. The sections set this key to "goal", "asset", "limit" or
  // "contribute".
  val dialogState = remember { mutableStateOf<String?>(null) }; var dialog by dialogState
  // This holds the Asset, Balance or Goal the dialog acts on, so each branch casts it and treats a
  // wrong type as absent.
  val targetState = remember { mutableStateOf<Any?>(null) }; var target by targetState
  val cash = balances.filter { it.kind == "ACCOUNT" }.sumOf { it.amountMinor }
  val cards = balances.filter { it.kind == "CARD" }
  // A card's balance counts as unused credit, so the debt is the limit minus the balance, floored
  // at 0. For example, a 10000 limit with a 7500 balance owes 2500. A card with no configured
  // limit adds 0.
  val cardDebt = cards.sumOf { b -> cfg.limits[b.account]?.let { lim -> (lim - b.amountMinor).coerceAtLeast(0) } ?: 0L }
  val assetTotal = assets.sumOf { it.valueMinor }
  val split = salarySplit(txs, now, cfg.savingsPct)

  // Both values are cleared together so the next dialog does not see a stale target.
  fun close() {
    dialog = null
    target = null
  }
  LazyColumn(
    contentPadding = PaddingValues(bottom = 24.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    item { PlanNetWorthItem(cash = cash, assetTotal = assetTotal, owed = cardDebt) }
    item { PlanSalaryDayItem(split, inkC, cfgState) }
    // This is called straight in the list scope rather than inside item, so it adds its own list
    // entries.
    SavingsGoalsItem(goals, inkC, targetState, dialogState, vm)
    // The built value is invoked with the item scope as its argument.
    item { PlanCreditCardsItem(cards, cfgState, targetState, dialogState, inkC)(this) }
    item { with(PlanInvestmentsItem(assetsState, targetState, dialogState, vm)) { Content() } }
  }

  when (dialog) {
    "goal" -> FormDialog("New goal", listOf(Field("Name", numeric = false), Field("Target (EGP)"), Field("Monthly amount (EGP)")), null, ::close) {
      val t = toMinor(it[1])
      // A goal needs a name and a positive target. A blank or invalid monthly amount becomes 0.
      if (it[0].isNotBlank() && t != null && t > 0) vm.saveGoal(it[0].trim(), t, toMinor(it[2]) ?: 0L)
      close()
    }
    "asset" -> {
      // A null here means a new asset is being added, so both fields start empty.
      val a = target as? Asset
      FormDialog(
        "Asset",
        listOf(Field("Name", a?.name ?: "", numeric = false), Field("Current value (EGP)", a?.let { fromMinor(it.valueMinor) } ?: "")),
        null,
        ::close,
      ) {
        // Any value that parses is accepted here, unlike goals, which need a positive target.
        val v = toMinor(it[1])
        // A renamed asset replaces the old one rather than adding a second.
        if (it[0].isNotBlank() && v != null) { if (a != null && a.name != it[0].trim()) vm.deleteAsset(a.name); vm.saveAsset(it[0].trim(), v) }
        close()
      }
    }
    "limit" -> {
      val b = target as? Balance
      if (b != null) {
        FormDialog(
          "${b.account} limit",
          listOf(Field("Credit limit (EGP)", cfg.limits[b.account]?.let { fromMinor(it) } ?: "")),
          null,
          ::close,
        ) {
          val lim = toMinor(it[0])
          // The limit is stored in minor units, as text; a zero limit would leave nothing to measure use against.
          if (lim != null && lim > 0) vm.set("limit:${b.account}", lim.toString())
          close()
        }
      }
    }
    "contribute" -> {
      val g = target as? Goal
      if (g != null) {
        FormDialog("Add to ${g.name}", listOf(Field("Amount (EGP)")), null, ::close) {
          // Text that does not parse closes the dialog without adding anything.
          toMinor(it[0])?.let { amt -> vm.contribute(g, amt) }
          close()
        }
      }
    }
  }
}

@Composable
fun More(
  vm: MainVm,
  lockOn: Boolean,
  lockAvailable: Boolean,
  onLock: (Boolean) -> Unit,
  onOpenAudit: () -> Unit,
  onOpenExplore: () -> Unit,
  onExport: () -> Unit,
  onRestore: () -> Unit,
  onScan: () -> Unit,
) {
  val cfgState = vm.cfg.collectAsStateL(); val cfg by cfgState
  // These three flags are independent, so more than one dialog could be open at once.
  val assumptionsDlgState = remember { mutableStateOf(false) }; var assumptionsDlg by assumptionsDlgState
  val namesDlgState = remember { mutableStateOf(false) }; var namesDlg by namesDlgState
  val fxDlgState = remember { mutableStateOf(false) }; var fxDlg by fxDlgState
  LazyColumn(contentPadding = PaddingValues(bottom = 24.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
    item { MoreSecurityItem(lockAvailable, lockOn, onLock) }
    item { MoreTransfersItem(cfgState, namesDlgState, onOpenAudit, onOpenExplore, vm) }
    item { MoreAssumptionsItem(cfgState, assumptionsDlgState, fxDlgState) }
    item { MoreDataItem(onScan, onExport, onRestore) }
    item { MoreInfo() }
    item { MoreFooter() }
  }
  if (fxDlg) {
    // The fields are listed in the map's iteration order, and the submit handler reads them by
    // index over the same keys. The two orders must therefore match.
    val fields = cfg.fx.map { (c, rate) -> Field(c, rate.toString()) }
    FormDialog("EGP per 1 unit", fields, null, { fxDlg = false }) {
      // Only positive rates are stored; other entries keep their old value.
      cfg.fx.keys.forEachIndexed { i, c ->
        val r = it[i].toDoubleOrNull()
        if (r != null && r > 0) vm.set("fx:$c", r.toString())
      }
      fxDlg = false
    }
  }
  if (namesDlg) {
    FormDialog(
      "My names / accounts",
      listOf(Field("Comma separated", cfg.ownNames.joinToString(", "), numeric = false)),
      null,
      { namesDlg = false },
    ) {
      // The text is stored exactly as typed, with no splitting or trimming here.
      vm.set("ownNames", it[0])
      namesDlg = false
    }
  }
  if (assumptionsDlg) {
    FormDialog(
      "Assumptions",
      listOf(
        Field("Saving target %", cfg.savingsPct.toString()),
        Field("Investment return % / year", cfg.returnPct.toString()),
        Field("Inflation % / year", cfg.inflationPct.toString()),
      ),
      null,
      { assumptionsDlg = false },
    ) {
      // The savings percent must be a whole number from 0 to 90, so "95" or "12.5" is dropped
      // silently. The rates below accept any number, including negatives.
      it[0].toIntOrNull()?.takeIf { v -> v in 0..90 }?.let { v -> vm.set("savingsPct", v.toString()) }
      it[1].toDoubleOrNull()?.let { v -> vm.set("returnPct", v.toString()) }
      it[2].toDoubleOrNull()?.let { v -> vm.set("inflationPct", v.toString()) }
      assumptionsDlg = false
    }
  }
}

@Composable
fun MoreInfo() = Section("About") {
  Muted("Norraren reads the SMS your banks send and turns them into a ledger with budgets, analysis and a savings plan. Nothing leaves this phone.")
}

/**
 * More shows this as the last item of its list.
 */
@Composable
fun MoreFooter() = Muted("Norraren · amounts in EGP")
