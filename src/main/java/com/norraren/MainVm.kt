/*
 * Exposes the app's database tables as state flows for the UI and runs each write on
 * viewModelScope. Writes to transactions and budgets, and goal contributions, end with changed(),
 * which re-pairs own transfers, checks budget alerts and refreshes the widget, in that order. When
 * the view model is created, it categorizes uncategorized expenses in the background. The audit
 * flow is null while an SMS audit runs and holds an empty list if the audit fails.
 */
package com.norraren

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn

class MainVm(internal val app: Application) : AndroidViewModel(app) {
    internal val dao: TxDao = AppDb.get(app).dao()

    /**
     * Eagerly starts collecting when the view model is built, so each flow shows init until the
     * first database emission and stays live until viewModelScope is cancelled.
     */
    private fun <T> hot(f: Flow<T>, init: T): StateFlow<T> =
        f.stateIn(viewModelScope, SharingStarted.Eagerly, init)

    val txs = hot(dao.all(), emptyList<Tx>())
    val budgets = hot(BudgetMapFlow(dao.budgets()), emptyMap<String, Long>())
    val balances = hot(dao.balances(), emptyList<Balance>())
    val goals = hot(dao.goals(), emptyList<Goal>())
    val assets = hot(dao.assets(), emptyList<Asset>())
    val cfg = hot(CfgFlow(dao.settings()), cfgOf(emptyList()))
    /**
     * Null means the audit has not run yet or is still running, because runAudit resets it before
     * loading.
     */
    val audit = MutableStateFlow<List<SmsRow>?>(null)

    fun runAudit() = viewModelScope.launch {
        audit.value = null
        audit.value = try {
            withContext(Dispatchers.IO) { loadAudit(app) }
        } catch (e: Exception) { emptyList() }
    }
    // Transactions listed under "nopair:<id>" settings are left out of own-transfer pairing.
    private suspend fun reconcile() {
        // A key such as "nopair:42" yields id 42, and any suffix that is not a number is dropped
        // by toLongOrNull.
        val skip = dao.settingsOnce().filter { it.key.startsWith("nopair:") }
            .mapNotNull { it.key.removePrefix("nopair:").toLongOrNull() }.toSet()
        for (id in pairedOwn(dao.allOnce(), skip)) dao.setCategory(id, "Own transfer")
    }
    internal suspend fun backfill() {
        // Only expense rows are recategorized here, and init runs this once per view model.
        for (t in dao.uncategorized(TxType.EXPENSE)) dao.setCategory(t.id, Categorizer.categorize(dao, t.merchant, t.rawSms))
    }
    internal suspend fun changed() {
        reconcile()
        BudgetAlerts.check(app, dao)
        SafeWidget.refresh(app)
    }

    init { viewModelScope.launch { backfill() } }

    /**
     * Stores the list as one comma-joined value, so ["A","B"] becomes "A,B".
     */
    fun setSenders(l: List<String>) = set("senders", l.joinToString(","))

    fun add(t: Tx) = viewModelScope.launch {
        // Expenses are categorized from the merchant and raw SMS, while other types use only the
        // merchant.
        val cat = if (t.type == TxType.EXPENSE) Categorizer.categorize(dao, t.merchant, t.rawSms) else Categorizer.forIncome(dao, t.merchant)
        dao.insert(t.copy(category = cat)); changed()
    }
    fun update(t: Tx) = viewModelScope.launch { dao.update(t); changed() }
    fun delete(t: Tx) = viewModelScope.launch { dao.delete(t); changed() }

    fun setBudget(cat: String, limitMinor: Long?) = viewModelScope.launch {
        // A null limit deletes the category's budget instead of storing one.
        if (limitMinor != null) dao.upsertBudget(Budget(cat, limitMinor))
        else dao.deleteBudget(cat)
        changed()
    }

    /**
     * Does not call changed(), so saving a setting does not trigger pairing, alerts or a widget
     * refresh.
     */
    fun set(key: String, value: String) = viewModelScope.launch { dao.upsertSetting(Setting(key, value)) }

    fun saveGoal(name: String, target: Long, monthly: Long) = viewModelScope.launch {
        dao.upsertGoal(Goal(name = name, targetMinor = target, monthlyMinor = monthly))
    }
    fun deleteGoal(g: Goal) = viewModelScope.launch { dao.deleteGoal(g) }
    fun contribute(g: Goal, amount: Long) = viewModelScope.launch {
        // The goal's saved total and a new SAVINGS transaction both get the same amount, so the
        // goal and the transaction list stay in step.
        dao.upsertGoal(g.copy(savedMinor = g.savedMinor + amount))
        dao.insert(Tx(amountMinor = amount, type = TxType.SAVINGS, merchant = "Goal: ${g.name}", timestamp = System.currentTimeMillis()))
        changed()
    }
    fun saveAsset(name: String, value: Long) = viewModelScope.launch { dao.upsertAsset(Asset(name, value)) }
    fun deleteAsset(name: String) = viewModelScope.launch { dao.deleteAsset(name) }
}
