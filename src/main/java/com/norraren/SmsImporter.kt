package com.norraren

import android.content.Context
import android.provider.Telephony

private const val PARSER_V = "3" // bump to force-reparse every stored SMS after a parser fix

object SmsImporter {

    /** Read the inbox, newest first. [all] = true disables sender filtering; rows from
     *  unknown senders are still returned, flagged as not allowed. */
    fun read(ctx: Context, senders: List<String>, all: Boolean = false): List<SmsRow> {
        val out = mutableListOf<SmsRow>()
        val cols = arrayOf(Telephony.Sms._ID, Telephony.Sms.BODY, Telephony.Sms.DATE, Telephony.Sms.ADDRESS)
        ctx.contentResolver.query(Telephony.Sms.Inbox.CONTENT_URI, cols, null, null, "${Telephony.Sms.DATE} DESC")?.use { c ->
            while (c.moveToNext()) {
                // Rows with no address or body are skipped.
                val addr = c.getString(3) ?: continue
                val body = c.getString(1) ?: continue
                // Only the address is lowercased, so a sender entry matches only if it is a
                // lowercase substring of the address.
                val known = senders.any { addr.lowercase().contains(it) }
                if (!known && !all) continue
                out += SmsRow(c.getLong(0), addr, c.getLong(2), body, known, SmsParser.parse(body))
            }
        }
        return out
    }

    /**
     * Import transaction SMS, deduped by the insert (an existing row yields -1).
     * Card payments are recorded as "Own transfer". Foreign-currency SMSs are
     * converted to EGP at the configured rate and noted. Balance SMSs upsert
     * the account balance.
     */
    suspend fun `import`(ctx: Context, dao: TxDao): Int {
        var added = 0
        val cfg = cfgOf(dao.settingsOnce())
        // Migration: when the parser changes, re-interpret rows already stored
        // so fixes hit existing rows too, not only newly-imported ones.
        val reparse = dao.setting("parserV") != PARSER_V
        for (r in read(ctx, cfg.senders)) {
            // An SMS the parser rejects records neither a balance nor a transaction.
            val p = r.parsed ?: continue

            // balance snapshot — account name + type come from the SMS itself
            p.balanceMinor?.let { bal ->
                val name = if (p.card != null) "Card ${p.card}" else r.sender
                val type = if (p.card != null) "CARD" else "ACCOUNT"
                dao.upsertBalance(name, type, bal, r.date)
            }

            val txType = if (p.income) TxType.INCOME else TxType.EXPENSE
            // card payments are own transfers, income goes to forIncome; expenses try
            // a saved rule, then channel defaults (ATM→Cash, fees→Fees), then the categorizer.
            val cat = when {
                // Checked before the income branch, so a card payment is "Own transfer" even when
                // it parses as income.
                p.kind == Kind.CARD_PAYMENT -> "Own transfer"
                txType == TxType.INCOME -> Categorizer.forIncome(dao, p.merchant)
                else -> dao.rule(Categorizer.key(p.merchant))
                    ?: when (p.kind) {
                        Kind.ATM -> "Cash"; Kind.FEE -> "Fees"; else -> null
                    }
                    ?: Categorizer.categorize(dao, p.merchant, r.body)
            }
            val egpMinor = p.egpMinor(cfg.fx)
            val note = if (p.currency == "EGP") "" else
                "${p.currency} ${String.format("%.2f", p.amountMinor / 100.0)} at ~${cfg.fx[p.currency]}"
            val tx = Tx(
                amountMinor = egpMinor, type = txType, merchant = p.merchant,
                note = note, timestamp = r.date, smsId = r.id, rawSms = r.body, category = cat, sender = r.sender
            )
            val insertedId = dao.insert(tx)
            // -1 means a row for this SMS is already stored.
            if (insertedId != -1L) added++
            else {
                dao.setSender(r.id, r.sender) // backfill the sender onto an already-stored row
                // re-interpret on a parser update
                if (reparse)
                    dao.reparse(r.id, egpMinor, txType, p.merchant)
            }
        }
        // Written only after the whole inbox has been processed, so if the import fails partway
        // the version stays old and the next run reparses again.
        dao.upsertSetting(Setting("parserV", PARSER_V))
        return added
    }
}
