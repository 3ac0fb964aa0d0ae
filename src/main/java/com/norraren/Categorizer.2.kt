package com.norraren

const val OWN = "Own transfer"

// Returns OWN when the saved rule or the owner's names mark an incoming transfer as one's own, else null.
suspend fun Categorizer.forIncome(dao: TxDao, merchant: String): String? {
    val rule = dao.rule(key(merchant))
    if (rule != null && rule == OWN) return rule
    return if (isOwnName(dao, merchant)) OWN else null
}
