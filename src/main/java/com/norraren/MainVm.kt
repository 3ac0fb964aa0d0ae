package com.norraren

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class MainVm(private val app: Application) : AndroidViewModel(app) {
    private val dao: TxDao = AppDb.get(app).dao()

    /**
     * Eagerly starts collecting when the view model is created, so each state holds the latest
     * database value, or `init` until the first emission.
     */
    private fun <T> hot(f: kotlinx.coroutines.flow.Flow<T>, init: T): kotlinx.coroutines.flow.StateFlow<T> =
        f.stateIn(viewModelScope, SharingStarted.Eagerly, init)

    val txs = hot(dao.all(), emptyList<Tx>())
    /**
     * associate keeps the last limit if a category repeats.
     */
    val budgets = hot(dao.budgets().map { l -> l.associate { it.category to it.limitMinor } }, emptyMap<String, Long>())
    val balances = hot(dao.balances(), emptyList<Balance>())
    val goals = hot(dao.goals(), emptyList<Goal>())
    val assets = hot(dao.assets(), emptyList<Asset>())
    val cfg = hot(dao.settings().map { cfgOf(it) }, cfgOf(emptyList()))
    /**
     * Null means an audit is running or has never run. A failed load yields an empty list instead.
     */
    val audit = kotlinx.coroutines.flow.MutableStateFlow<List<com.norraren.SmsRow>?>(null)

    fun runAudit() = viewModelScope.launch {
        audit.value = null
        audit.value = try {
            withContext(Dispatchers.IO) { loadAudit(app) }
        } catch (e: Exception) { emptyList() }
    }
    // Transactions listed under "nopair:<id>" settings are left out of own-transfer pairing.
    private suspend fun reconcile() {
        // Keys whose suffix is not a number are dropped rather than failing.
        val skip = dao.settingsOnce().filter { it.key.startsWith("nopair:") }
            .mapNotNull { it.key.removePrefix("nopair:").toLongOrNull() }.toSet()
        for (id in pairedOwn(dao.allOnce(), skip)) dao.setCategory(id, "Own transfer")
    }
    private suspend fun backfill() {
        for (t in dao.uncategorized()) dao.setCategory(t.id, Categorizer.categorize(dao, t.merchant, t.rawSms))
    }
    /**
     * Reconcile runs first so budget alerts and the widget see own transfers already
     * recategorized.
     */
    private suspend fun changed() {
        reconcile()
        BudgetAlerts.check(app, dao)
        SafeWidget.refresh(app)
    }

    init { viewModelScope.launch { backfill() } }

    fun setSenders(l: List<String>) = set("senders", l.joinToString(","))

    fun add(t: Tx) = viewModelScope.launch {
        val cat = if (t.type == TxType.EXPENSE) Categorizer.categorize(dao, t.merchant, t.rawSms) else Categorizer.forIncome(dao, t.merchant)
        dao.insert(t.copy(category = cat)); changed()
    }
    fun update(t: Tx) = viewModelScope.launch { dao.update(t); changed() }
    fun delete(t: Tx) = viewModelScope.launch { dao.delete(t); changed() }

    fun scan(onDone: (Int) -> Unit) = viewModelScope.launch {
        val n = try {
            app.contentResolver.query(
                Uri.parse("content://sms/inbox"),
                arrayOf("_id", "address", "body", "date"), null, null, "date DESC"
            )?.use { c ->
                val imported = mutableSetOf<Long>()
                // Skips SMS already stored from earlier scans, while `imported` skips repeats
                // within this cursor.
                val existing = dao.all().first().mapNotNull { it.smsId }.toHashSet()
                var count = 0
                while (c.moveToNext()) {
                    val r = SmsRow(c.getLong(0), c.getString(1).orEmpty(), c.getString(2).orEmpty(), c.getLong(3))
                    if (r.id !in imported && r.id !in existing) {
                        val p = SmsParser.parse(r)
                        if (p != null) {
                            val cat = if (p.type == TxType.EXPENSE) Categorizer.categorize(dao, p.merchant, r.body)
                                      else Categorizer.forIncome(dao, p.merchant)
                            dao.insert(p.copy(category = cat)); imported += r.id; count++
                        }
                    }
                }
                count
            } ?: 0
        } catch (e: Exception) { 0 }
        // Runs even when the query failed or found nothing, in which case onDone gets 0.
        changed(); onDone(n)
    }

    fun recategorize(t: Tx, c: String) = viewModelScope.launch {
        dao.update(t.copy(category = c))
        Categorizer.learn(dao, t.merchant, c)
        // Applies the new category to every transaction with this merchant, not only `t`.
        dao.setCategoryMerchant(t.merchant, c)
        changed()
    }

    fun markOwn(t: Tx, on: Boolean) = viewModelScope.launch {
        // Only expenses can be marked as own transfers.
        if (t.type != TxType.EXPENSE) return@launch
        if (on) {
            dao.setOwnMerchant(t.merchant, true)
            dao.setCategoryMerchant(t.merchant, "Own transfer")
            dao.update(t.copy(category = "Own transfer"))
        } else {
            // Removing the exclusion lets the next reconcile pair this transaction again.
            dao.deleteSetting("nopair:${t.id}")
            dao.setCategory(t.id, Categorizer.categorize(dao, t.merchant, t.rawSms))
        }
        changed()
    }

    fun setBudget(cat: String, limitMinor: Long?) = viewModelScope.launch {
        if (limitMinor != null) dao.upsertBudget(Budget(cat, limitMinor))
        else dao.deleteBudget(cat)
        changed()
    }

    fun set(key: String, value: String) = viewModelScope.launch { dao.upsertSetting(Setting(key, value)) }

    fun saveGoal(name: String, target: Long, monthly: Long) = viewModelScope.launch {
        dao.upsertGoal(Goal(name = name, targetMinor = target, monthlyMinor = monthly))
    }
    fun deleteGoal(g: Goal) = viewModelScope.launch { dao.deleteGoal(g) }
    fun contribute(g: Goal, amount: Long) = viewModelScope.launch {
        // Adds to the goal's saved amount and also records a SAVINGS transaction of the same
        // amount.
        dao.upsertGoal(g.copy(savedMinor = g.savedMinor + amount))
        dao.insert(Tx(amountMinor = amount, type = TxType.SAVINGS, merchant = "Goal: ${g.name}", time = System.currentTimeMillis()))
        changed()
    }
    fun saveAsset(name: String, value: Long) = viewModelScope.launch { dao.upsertAsset(Asset(name, value)) }
    fun deleteAsset(name: String) = viewModelScope.launch { dao.deleteAsset(name) }

    fun export(uri: Uri, done: (Boolean) -> Unit) = viewModelScope.launch {
        done(runCatching {
            val json = Backup.build(dao.allOnce(), dao.budgetsOnce(), dao.balances())
            app.contentResolver.openOutputStream(uri)?.use { it.write(json.toByteArray()) }
        }.isSuccess)
    }

    fun import_(uri: Uri, done: (Int) -> Unit) = viewModelScope.launch {
        val txsBak: List<Tx>
        val budBak: List<Budget>
        try {
            val json = app.contentResolver.openInputStream(uri)?.bufferedReader()?.readText() ?: ""
            val b = Backup.parse(json)
            txsBak = b.txs; budBak = b.budgets
        } catch (e: Exception) { done(0); return@launch }
        // Taken before the inserts, so it holds only smsIds that existed before the import.
        val existing = dao.allOnce().mapNotNull { it.smsId }.toSet()
        var n = 0
        // Id 0 makes every backup row insert as a new row. The count includes rows the loop below
        // may delete.
        for (t in txsBak) { dao.insert(t.copy(id = 0)); n++ }
        for (b in budBak) dao.upsertBudget(b)
        for (x in dao.allOnce()) {
            val sid = x.smsId ?: continue
            // Rows with a pre-existing smsId are removed, unless they are in Lend / IOU or
            // Borrowed.
            if (sid in existing && x.category != "Lend / IOU" && x.category != "Borrowed") dao.delete(x)
        }
        changed(); done(n)
    }
}
