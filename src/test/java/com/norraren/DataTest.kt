package com.norraren

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Telephony
import android.widget.TextView
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import androidx.test.core.app.ActivityScenario
import com.norraren.Phone.awaitToast
import com.norraren.Phone.texts
import com.norraren.Phone.unlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.time.LocalDate
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class DataTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val dao get() = AppDb.get(Phone.app).dao()
    private fun rows() = runBlocking { dao.allOnce() }
    private fun row(m: String) = rows().single { it.merchant.startsWith(m) }
    private fun waitFor(ms: Long = 20_000, c: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!c()) { check(System.currentTimeMillis() < end) { "timed out" }; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
    }
    /** [m] minutes after today's midnight, so "this month" holds on any day. */
    private fun at(m: Int) = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusMinutes(m.toLong()).toInstant().toEpochMilli()
    private fun sms(m: Int, from: String, body: String) = "$m|$from|${at(m)}|$body\n"
    private fun launch(inbox: String, grant: Boolean = true, prep: suspend TxDao.() -> Unit = {}, body: (ActivityScenario<MainActivity>) -> Unit) {
        Phone.setUp(inbox, grant); runBlocking { dao.prep() }
        ActivityScenario.launch(MainActivity::class.java).use { compose.unlock(); body(it) }
    }
    private val kfc = "NBE: EGP 385.00 has been debited from your account for a purchase at KFC NASR CITY."
    private val seoudi = "Your HSBC card ending 4821 has been used for a purchase of EGP 1,845.30 at SEOUDI MARKET ZAMALEK. Available limit EGP 48,154.70."
    private val otp = "HSBC: Your OTP for the purchase of EGP 640.00 is 482913."
    private val promo = "NBE: Enjoy 10% cashback on all card purchases at selected stores, up to EGP 500. Terms apply."
    private val zara = "CIB: Purchase of EGP 780.00 at ZARA CITY STARS."

    // Job 4: asks for SMS access, then stores what the allowed senders' SMS say, once.
    @Test fun scanInbox() = launch(sms(1, "HSBC", seoudi) +
        sms(2, "NBE", "NBE: Cash withdrawal of EGP 2,000.00 from ATM NBE TAHRIR. Available balance EGP 20,680.25.") +
        sms(3, "HSBC", "HSBC: A fee of EGP 150.00 has been debited from your account.") +
        sms(4, "HSBC", "HSBC: Thank you for your payment of EGP 5,000.00 towards your credit card ending 4821.") +
        sms(5, "HSBC", "HSBC: Your card ending 4821 has been used for USD 19.99 at NETFLIX.COM.") +
        sms(6, "NBE", "NBE: Transfer of EGP 700.00 to MONA ADEL.") +
        sms(7, "AlAhly", "AlAhly: Purchase of EGP 96.00 at UBER TRIP.") +
        sms(8, "AlAhly", "AlAhly: EGP 42,000.00 salary credited from ACME EGYPT LLC. Available balance EGP 58,210.40.") +
        sms(9, "HSBC", otp) + sms(10, "NBE", promo) + sms(11, "CIB", zara), grant = false,
        prep = { upsertRule(Rule("uber trip", "Shopping")); upsertSetting(Setting("ownNames", "Mona Adel")) }) { sc ->
        sc.onActivity { a ->
            val req = shadowOf(a).lastRequestedPermission
            assertEquals("READ_SMS RECEIVE_SMS POST_NOTIFICATIONS", req.requestedPermissions.joinToString(" ") { it.substringAfterLast('.') })
            shadowOf(Phone.app).grantPermissions(*req.requestedPermissions)
            a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, IntArray(3))
        }
        assertEquals("Imported 8 new transactions", compose.awaitToast("Imported"))
        assertEquals(mapOf("SEOUDI MARKET ZAMALEK" to "184530 EXPENSE Groceries", "ATM NBE TAHRIR" to "200000 EXPENSE Cash",
            "Bank fees" to "15000 EXPENSE Fees", "Card payment" to "500000 EXPENSE Own transfer",
            "NETFLIX.COM" to "99950 EXPENSE Entertainment USD 19.99 at ~50.0", "MONA ADEL" to "70000 EXPENSE Own transfer",
            "UBER TRIP" to "9600 EXPENSE Shopping", "ACME EGYPT LLC" to "4200000 INCOME"),
            rows().associate { it.merchant to "${it.amountMinor} ${it.type} ${if (it.type == TxType.INCOME) "" else it.category} ${it.note}".trim() })
        assertEquals(setOf(Balance("Card 4821", "CARD", 4815470, at(1)), Balance("NBE", "ACCOUNT", 2068025, at(2)),
            Balance("AlAhly", "ACCOUNT", 5821040, at(8))), runBlocking { dao.balancesOnce() }.toSet())
        ShadowToast.reset()
        compose.onNodeWithContentDescription("Scan SMS").performClick()
        assertEquals("Imported 0 new transactions", compose.awaitToast("Imported"))
    }

    // Job 4: a stored row is re-read once when the parser version changes.
    @Test fun reparseOnParserChange() = runBlocking {
        Phone.setUp(sms(1, "NBE", kfc))
        SmsImporter.import(Phone.app, dao)
        val t = dao.allOnce().single()
        val spoilt = t.copy(amountMinor = 1, type = TxType.INCOME, merchant = "X")
        dao.update(spoilt); dao.upsertSetting(Setting("parserV", "1"))
        assertEquals(0, SmsImporter.import(Phone.app, dao))
        assertEquals(t, dao.allOnce().single())
        dao.update(spoilt); SmsImporter.import(Phone.app, dao)
        assertEquals(spoilt, dao.allOnce().single())
    }

    // Job 5: an arriving SMS is stored, then budget alerts and the widget follow.
    @Test fun incomingSms() {
        Phone.setUp("")
        runBlocking { dao.upsertBudget(Budget("Food", 50_000)) }
        val wm = AppWidgetManager.getInstance(Phone.app).apply { bindAppWidgetIdIfAllowed(1, ComponentName(Phone.app, SafeWidget::class.java)) }
        Phone.app.contentResolver.insert(Uri.parse("content://sms/inbox"), ContentValues().apply {
            put("address", "NBE"); put("date", at(1))
            put("body", "NBE: EGP 450.00 has been debited from your account for a purchase at KFC NASR CITY. Available balance EGP 3,100.00.")
        })
        Phone.app.sendBroadcast(Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION))
        val nm = shadowOf(Phone.app.getSystemService(NotificationManager::class.java))
        fun shown() = shadowOf(wm).getViewFor(1)?.findViewById<TextView>(R.id.safe_value)?.text.toString()
        fun want() = runBlocking { money(safe(dao.allOnce(), dao.balancesOnce(), LocalDate.now()).perDay(LocalDate.now())) }
        waitFor(15_000) { nm.allNotifications.isNotEmpty() && shown() == want() }
        assertEquals("45000 Food", row("KFC").let { "${it.amountMinor} ${it.category}" })
        assertEquals("Food is at 80% of budget: 450 / 500", nm.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
    }

    // Job 16: Audit counts the inbox, allows a sender, copies an unknown SMS masked.
    @Test fun audit() = launch(sms(1, "HSBC", seoudi) + sms(2, "NBE", kfc) + sms(3, "HSBC", otp) + sms(4, "NBE", promo) +
        sms(5, "NBE", "NBE: Your account 12345678901 statement is ready.") + sms(6, "CIB", zara)) {
        compose.awaitToast("Imported")
        compose.onNodeWithContentDescription("More").performClick()
        compose.onNodeWithText("Audit transactions").performClick()
        compose.waitUntil(10_000) { compose.texts().contains("Summary") }
        val t = compose.texts()
        assertEquals(listOf("2", "1", "1", "1"), listOf("Understood as transactions", "Not understood",
            "OTP / security codes (ignored)", "From senders not allowed yet").map { t[t.indexOf(it) + 1] })
        val masked = "[NBE] NBE: Your account ####### statement is ready."
        compose.onNodeWithText(masked).performClick()
        assertEquals(masked, Phone.app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text)
        compose.onNodeWithText("Allow CIB").performClick()
        waitFor { runBlocking { cfgOf(dao.settingsOnce()).senders } == listOf("hsbc", "nbe", "ahly", "cib") }
        compose.onNodeWithText("Allow CIB").performClick()  // a second tap saves nothing new
        compose.onNodeWithContentDescription("More").performClick()
        ShadowToast.reset()
        compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText("Scan recent bank SMS for transactions"))
        compose.onNodeWithText("Scan recent bank SMS for transactions").performClick()
        assertEquals("Imported 1 new transactions", compose.awaitToast("Imported"))
        assertEquals("CIB", row("ZARA").sender)
        assertEquals(listOf("hsbc", "nbe", "ahly", "cib"), runBlocking { cfgOf(dao.settingsOnce()).senders })
    }

    // Job 20: a transfer out and an income of the same amount become "Own transfer" unless under nopair; start backfills.
    @Test fun ownTransferPairsAndBackfill() = launch(
        sms(1, "AlAhly", "AlAhly: Instant transfer of EGP 3,500.00 to MOHAMED ALI.") +
        sms(2, "NBE", "NBE: You received a transfer of EGP 3,500.00 from MOHAMED ALI.") +
        sms(3, "NBE", "NBE: You received a transfer of EGP 1,200.00 from AHMED HASSAN.") +
        sms(4, "NBE", "NBE: Transfer of EGP 1,200.00 to AHMED HASSAN."),
        prep = { insert(Tx(amountMinor = 5000, type = TxType.EXPENSE, merchant = "CARREFOUR MAADI", timestamp = at(0)))
            insert(Tx(amountMinor = 9000, type = TxType.INCOME, merchant = "RANIA SAAD", timestamp = at(0)))
            upsertSetting(Setting("nopair:3", "1")) }) {
        compose.awaitToast("Imported")
        waitFor { rows().count { it.category == OWN } == 2 }
        val (out, inc) = rows().filter { it.merchant == "AHMED HASSAN" } // newest first: the transfer out is id 3
        assertEquals("3 EXPENSE Transfer", "${out.id} ${out.type} ${out.category}")
        assertTrue(inc.type == TxType.INCOME && inc.category != OWN)
        assertEquals(listOf(OWN, OWN), rows().filter { it.merchant == "MOHAMED ALI" }.map { it.category })
        assertEquals("Groceries", row("CARREFOUR").category)
        assertNull(row("RANIA").category)  // an income keeps no category
    }

    @Test fun parser() {
        fun p(s: String) = SmsParser.parse(s)
        assertEquals(SmsParser.Parsed(25000, "EGP", false, "صيدلية العزبي", null, "3390"),
            p("الأهلي: تم خصم 250.00 جنيه من بطاقتكم رقم 3390 لدى صيدلية العزبي يوم 09/12/2026."))
        assertEquals(SmsParser.Parsed(1999, "USD", false, "B.TECH CITY STARS", null, "4821"),
            p("HSBC: Your card ending 4821 has been used for USD 19.99 at B.TECH CITY STARS. Available"))
        assertEquals(SmsParser.Parsed(1234550, "EGP", true, "ACME EGYPT LLC", 12_000_000, null, Kind.DEPOSIT),
            p("Your account has been credited with 12,345.50 LE salary from ACME EGYPT LLC. Available balance is 120,000"))
        assertEquals(SmsParser.Parsed(12350, "EGP", true, "Bank SMS", kind = Kind.DEPOSIT), p("حسابكم: ١٢٣٫٥٠ جم+"))
        val kinds = mapOf("ATM cash EGP 100 debited." to "ATM ATM withdrawal",
            "Fee EGP 150 debited" to "FEE Bank fees",
            "Thank you for your payment of EGP 5,000" to "CARD_PAYMENT Card payment",
            "Transfer of EGP 3,500 to MO ALI" to "TRANSFER_OUT MO ALI",
            "You received a transfer of EGP 1,200 from AHMED" to "TRANSFER_IN AHMED",
            "Refund EGP 99 from NOON." to "REFUND NOON")
        assertEquals(kinds, kinds.mapValues { p(it.key)?.run { "$kind $merchant" } })
        listOf(otp, promo, "EGP 500 in your wallet", "EGP ,,, debited").forEach { assertNull(it, p(it)) }
        assertTrue(SmsParser.looksFinancial("Your account 123 is ready") && !SmsParser.looksFinancial(promo) && SmsParser.isOtp(otp))
    }

    @Test fun categorizer() = runBlocking {
        Phone.setUp("")
        dao.upsertRule(Rule("uber trip", "Bills")); dao.upsertRule(Rule("sara", OWN))
        dao.upsertSetting(Setting("ownNames", "Mona Adel, , 000-123"))
        suspend fun c(m: String, raw: String? = null) = Categorizer.categorize(dao, m, raw)
        assertEquals(listOf("Bills", "Own transfer", "Own transfer", "Groceries", "Cash", "Fees", "Food", "Food", "Shopping", "Health",
            "Transfer", "Other"), listOf(c("  UBER TRIP "), c("MONA ADEL"), c("acct 000-123"), c("CARREFOUR MAADI"),
            c("CARREFOUR ATM"), c("Bank fees"), c("COSTA COFFEE"), c("paymob-kfc"), c("H &M"), c("صيدلية العزبي"), c("ZQX", "Transfer to ZQX"), c("ZQX")))
        assertEquals(listOf(OWN, OWN, null), listOf(Categorizer.forIncome(dao, "SARA"), Categorizer.forIncome(dao, "mona adel"),
            Categorizer.forIncome(dao, "UBER TRIP")))
    }

    // Schema: a fresh install stores each SMS once and keeps the newest balance per account and kind.
    @Test fun freshInstall() = runBlocking {
        Phone.setUp("")
        val t = Tx(amountMinor = 100, type = TxType.EXPENSE, merchant = "A", timestamp = 1, smsId = 7)
        assertTrue(dao.insert(t) > 0); assertEquals(-1L, dao.insert(t.copy(amountMinor = 200)))
        assertEquals(listOf(100L), dao.allOnce().map { it.amountMinor })
        dao.upsertBalance("NBE", "ACCOUNT", 500, 20); dao.upsertBalance("NBE", "ACCOUNT", 400, 10)
        dao.upsertBalance("NBE", "CARD", 300, 10); dao.upsertBalance("NBE", "CARD", 350, 30)
        assertEquals(setOf(Balance("NBE", "ACCOUNT", 500, 20), Balance("NBE", "CARD", 350, 30)), dao.balancesOnce().toSet())
    }

    // Schema: a database built by the migrations up to version 4 upgrades to 5 and opens with its rows.
    @Test fun migratesFromVersion4() {
        Phone.setUp("")
        val h = FrameworkSQLiteOpenHelperFactory().create(SupportSQLiteOpenHelper.Configuration.builder(Phone.app).name("norraren.db")
            .callback(object : SupportSQLiteOpenHelper.Callback(4) {
                override fun onCreate(db: SupportSQLiteDatabase) {
                    db.execSQL("CREATE TABLE transactions (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, amountMinor INTEGER NOT NULL, " +
                        "currency TEXT NOT NULL, type TEXT NOT NULL, merchant TEXT NOT NULL, note TEXT NOT NULL, timestamp INTEGER NOT NULL, smsId INTEGER, rawSms TEXT)")
                    listOf(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).forEach { it.migrate(db) }
                }
                override fun onUpgrade(db: SupportSQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
            }).build())
        h.writableDatabase.run {
            execSQL("INSERT INTO transactions (amountMinor,currency,type,merchant,note,timestamp,smsId,category) VALUES " +
                "(100,'EGP','EXPENSE','KFC','',1,7,'Food'), (100,'EGP','EXPENSE','KFC','',1,7,'Food'), (5,'EGP','INCOME','X','',2,NULL,NULL)")
            execSQL("INSERT INTO balances VALUES ('NBE','ACCOUNT',900,3)")
        }
        h.close()
        runBlocking {
            assertEquals(listOf("X null", "KFC Food"), dao.allOnce().map { "${it.merchant} ${it.category}" })
            assertEquals(listOf(Balance("NBE", "ACCOUNT", 900, 3)), dao.balancesOnce())
            assertEquals(-1L, dao.insert(Tx(amountMinor = 1, type = TxType.EXPENSE, merchant = "K", timestamp = 5, smsId = 7)))
            dao.upsertBalance("NBE", "CARD", 1, 4)
            assertEquals(2, dao.balancesOnce().size)
        }
    }
}
