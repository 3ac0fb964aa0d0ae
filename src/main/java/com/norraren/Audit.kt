/*
 * Builds an audit screen that sorts the SMS rows held by MainVm into four groups: parsed
 * transactions, ignored OTP codes, financial-looking messages that did not parse, and parseable
 * messages from senders not yet allowed. The composable starts vm.runAudit once and collects the
 * audit rows and config as state. It shows a loading text until rows is non-null. The groups are
 * recomputed from the same list on every recomposition, and the user can allow a sender through
 * vm.setSenders or copy masked unparsed messages to the clipboard.
 */
package com.norraren

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Hides long digit runs such as account or card numbers.
fun mask(s: String) = s.replace(Regex("\\d{7,}"), "#######")

@Composable
fun Audit(vm: MainVm) {
    val rows by vm.audit.collectAsState()
    val cfg by vm.cfg.collectAsStateL()
    val clip = LocalClipboardManager.current
    // Keying on Unit runs the audit once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.runAudit() }

    // A null list means the audit has not finished, so the composable returns early after the
    // loading text. An empty list is not null and shows the summary with zeros.
    val all = rows ?: run { Text("Reading your inbox…"); return }
    val mine = all.filter { it.allowed }

    val understood = mine.filter { it.parsed != null }
    // The OTP test is reached only for unparsed rows, so a parsed OTP still counts as understood.
    val ignored = mine.filter { it.parsed == null && SmsParser.isOtp(it.body) }
    // Unparsed rows that are neither OTP nor financial-looking fall into no group, so the summary
    // counts need not add up to the number of allowed rows.
    val unknown = mine.filter {
        it.parsed == null && !SmsParser.isOtp(it.body) && SmsParser.looksFinancial(it.body)
    }
    // Only rows from senders that are not allowed and that still parse are kept. Grouping by
    // sender gives one suggestion per sender.
    val missing = all.filter { !it.allowed && it.parsed != null }.groupBy { it.sender }

    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(bottom = 24.dp)) {
        item {
            Section("Summary") {
                Row2("Understood as transactions", "${understood.size}")
                Row2("Not understood", "${unknown.size}")
                Row2("OTP / security codes (ignored)", "${ignored.size}")
                // Adds up the row counts of every sender group, for example groups of 3 and 2 give
                // 5.
                Row2("From senders not allowed yet", "${missing.values.sumOf { it.size }}")
            }
        }

        if (missing.isNotEmpty()) item {
            Section("Add these senders to understand them") {
                missing.forEach { (sender, rs) ->
                    Text("ALLOWED_BANKS = \"${(cfg.senders + sender).joinToString(",")}\"",
                        fontFamily = FontFamily.Monospace, fontSize = 11.sp,
                        modifier = Modifier.fillMaxWidth())
                    Text("Lets NorraRen understand ${rs.size} SMS from $sender.",
                        fontSize = 10.sp, color = Color.Gray)
                    // The sender is lowercased before it is added, and distinct drops it if it is
                    // already present. For example, senders [abc] plus "ABC" stays [abc].
                    Button(onClick = {
                        vm.setSenders((cfg.senders + sender.lowercase()).distinct())
                    }) { Text("Allow $sender") }
                }
            }
        }

        item {
            Section("I couldn't understand these — tap to copy (send me) 📋") {
                if (unknown.isEmpty()) {
                    Text("Nothing pending 👍", color = Color.Gray)
                } else {
                    unknown.forEach { r ->
                        val txt = "[${r.sender}] ${mask(r.body)}"
                        // The masked text is what gets copied, so digit runs of seven or more are
                        // hidden in the clipboard too. For example, "bal 12345678" becomes "bal
                        // #######".
                        Text(txt, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                            maxLines = 4, overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth()
                                .background(Color(0x66000000), RoundedCornerShape(8.dp))
                                .clickable { clip.setText(AnnotatedString(txt)) }
                                .padding(8.dp))
                    }
                }
            }
        }

        item {
            Section("These will show as transactions") {
                // Only the first 100 understood rows are drawn to keep the list bounded.
                understood.take(100).forEach { r ->
                    val p = r.parsed!!
                    // Minor units become a Double in the SMS's currency, so 12345 shows as 123.45 and 5000 as 50.0.
                    Text("${p.currency} ${p.amountMinor / 100.0}  ${p.merchant}   (${p.kind})   [${r.sender}]",
                        fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                        fontFamily = FontFamily.Monospace, modifier = Modifier.fillMaxWidth())
                }
                // Reports the rows left out, for example 130 understood rows show "…and 30 more".
                if (understood.size > 100) Text("…and ${understood.size - 100} more", color = Color.Gray)
            }
        }
    }
}
