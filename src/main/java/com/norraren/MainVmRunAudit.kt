package com.norraren

import android.content.Context

/**
 * Reads the configured senders' messages (MainVm.runAudit calls this off the main thread) and
 * returns for [MainVm.audit] those that are allowed, were parsed or look financial.
 */
internal fun MainVm.loadAudit(ctx: Context): List<SmsRow> =
            SmsImporter.read(ctx, cfg.value.senders, true).filter {
                // Keeps a message if it is allowed, parsed or looks financial; drops it only when
                // all three fail.
                !(!it.allowed && it.parsed == null && !SmsParser.looksFinancial(it.body))
            }
