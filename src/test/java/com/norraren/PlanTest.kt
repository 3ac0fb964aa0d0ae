package com.norraren

import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ActivityScenario
import com.norraren.Phone.awaitToast
import com.norraren.Phone.texts
import com.norraren.Phone.unlock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.YearMonth
import java.time.ZoneId

/** Jobs 14 (Plan) and 15 (More). Width stays at the default: a wider qualifier freezes dialogs with text fields (robolectric#8460). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1400dp")
class PlanTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val dao get() = AppDb.get(Phone.app).dao()
    private fun rows() = runBlocking { dao.allOnce() }
    private val t = System.currentTimeMillis()
    private val day = 86_400_000L
    private val base = """
        1|AlAhly|${t - 60_000}|AlAhly: Your account **5521 has been credited with EGP 42,000.00 salary from ACME EGYPT LLC on 25/11/2026. Available balance EGP 58,210.40.
        2|HSBC|${t - 50_000}|Your HSBC card ending 4821 has been used for a purchase of EGP 1,845.30 at SEOUDI MARKET ZAMALEK on 04/11/2026. Available limit EGP 48,154.70.
    """.trimIndent() + "\n"
    // The same payment in three months: a recurring bill.
    private val rent = (0..2).joinToString("") { i ->
        "${10 + i}|NBE|${t - 70_000 - i * 31 * day}|NBE: Payment of EGP 40,000.00 to CAIRO RENT on 12/11/2026 has been debited from your account.\n"
    }

    private lateinit var sc: ActivityScenario<MainActivity>
    @After fun close() { if (::sc.isInitialized) sc.close() }
    // Binds the database to this test's app at once, before a coroutine left from the last test can.
    private fun start(inbox: String, n: Int) = Phone.setUp(inbox).also {
        dao; sc = ActivityScenario.launch(MainActivity::class.java)
        compose.unlock(); compose.waitUntil(60_000) { rows().size == n }
    }
    private fun tap(s: String) { compose.onNodeWithText(s).performClick(); compose.waitForIdle() }
    private fun scrollTap(s: String) { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(s)); tap(s) }
    private fun type(label: String, v: String) = compose.onNodeWithText(label).performTextReplacement(v)
    private fun form(open: String, vararg kv: Pair<String, String>) { tap(open); kv.forEach { type(it.first, it.second) }; tap("Save") }
    private fun see(vararg s: String) = compose.waitUntil(10_000) { compose.texts().containsAll(s.toList()) }
    private fun gone(s: String) = compose.waitUntil(10_000) { s !in compose.texts() }

    @Test fun plan() {
        start(base + rent, 5)
        tap("Plan")
        // net worth from stored balances; split from this month's largest income, the rent as bills; 20 % saved
        see("58,210 EGP", "Salary 42,000 →", "40,000", "8,400", "-6,400", "Your bills and saving target exceed this salary.")
        form("Card 4821", "Credit limit (EGP)" to "50000")
        see("Owed 1,845 of 50,000", "3% used", "56,365 EGP", "−1,845")
        form("Card 4821", "Credit limit (EGP)" to "0")  // no limit: kept at 50,000

        form("+ New goal", "Name" to "Car", "Target (EGP)" to "10000", "Monthly amount (EGP)" to "3000")
        see("Car", "0 / 10,000", "4 months at 3,000/month")
        form("+ Add", "Amount (EGP)" to "2500")
        see("2,500 / 10,000", "3 months at 3,000/month")
        val s = rows().single { it.type == TxType.SAVINGS }
        assertEquals(250_000L to "Goal: Car", s.amountMinor to s.merchant)
        form("+ New goal", "Target (EGP)" to "5000")                  // no name
        form("+ New goal", "Name" to "Zero", "Target (EGP)" to "0")  // no target

        form("Add investment / asset", "Name" to "Gold", "Current value (EGP)" to "20000")
        see("Gold", "20,000", "76,365 EGP")
        assertEquals(listOf("Car"), runBlocking { dao.goals().first() }.map { it.name })
        form("Gold", "Name" to "Gold bars", "Current value (EGP)" to "25000")  // renamed: still one asset
        see("Gold bars", "25,000", "81,365 EGP")
        // the asset row's delete icon is the first button beside its name
        compose.onAllNodes(hasClickAction() and hasAnySibling(hasText("Gold bars")))[0].performClick()
        gone("Gold bars"); see("56,365 EGP")
        tap("Delete"); gone("Car")
        assertEquals(0, runBlocking { dao.goals().first() }.size)
    }

    @Test fun more() {
        val inbox = start(base, 2)
        compose.onNodeWithContentDescription("More").performClick()
        compose.onAllNodes(isToggleable())[0].assertIsOn()  // the lock, on where the phone has a screen lock
        form("Edit names", "Comma separated" to "Ahmed Hassan, 000-123")
        see("ahmed hassan, 000-123")
        inbox.appendText("3|NBE|${t - 40_000}|NBE: Your account has received a transfer of EGP 1,200.00 from AHMED HASSAN on 08/12/2026. Available balance EGP 22,680.25.\n")
        scrollTap("Scan recent bank SMS for transactions")
        compose.awaitToast("Imported 1 ")
        assertEquals("Own transfer", rows().single { it.merchant == "AHMED HASSAN" }.category)

        compose.onNode(hasScrollToNodeAction()).performScrollToIndex(0)
        compose.onAllNodes(isToggleable())[1].performClick()  // show the SMS
        scrollTap("Edit plan settings")
        type("Saving target %", "95"); type("Investment return % / year", "10"); type("Inflation % / year", "5"); tap("Save")
        see("20%", "10.0%", "5.0%")
        form("Edit plan settings", "Saving target %" to "30")
        see("30%")
        form("Edit rates", "USD" to "-5", "EUR" to "60.5")
        see("USD 50.0, EUR 60.5, GBP 65.0, SAR 13.0, AED 13.6")
        compose.onNodeWithText("Foreign card spending (EGP per unit)").assertWidthIsAtLeast(100.dp)  // a long value leaves the label room

        tap("Activity")
        see("+1,200", "NBE: Your account has received a transfer of EGP 1,200.00 from AHMED HASSAN on 08/12/2026. Available balance EGP 22,680.25.")
        tap("Plan")
        see("Save 30%", "12,600")
        compose.onNodeWithContentDescription("More").performClick(); scrollTap("Explore transactions")
        see("Explore", "Total by Category")
        compose.onNodeWithContentDescription("More").performClick(); scrollTap("Audit transactions")
        see("Audit", "Nothing pending 👍")
    }

    private val jun = YearMonth.of(2026, 6)
    private fun tx(type: TxType, minor: Long, m: YearMonth, merchant: String = "X", cat: String? = null) =
        Tx(amountMinor = minor, type = type, merchant = merchant, category = cat,
            timestamp = m.atDay(10).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli())

    @Test fun salarySplitRules() {
        assertNull(salarySplit(emptyList(), jun, 20))
        val bills = (0..2L).map { tx(TxType.EXPENSE, 5_000_00, jun.minusMonths(it), "RENT") }
        val txs = bills + tx(TxType.INCOME, 30_000_00, jun) + tx(TxType.INCOME, 42_000_00, jun) +
            tx(TxType.INCOME, 90_000_00, jun, cat = "Own transfer") + tx(TxType.INCOME, 60_000_00, jun.minusMonths(1))
        // this month's largest income (not May's bigger one), own transfers left out; rent is the recurring bill
        assertEquals(Split(42_000_00, 5_000_00, 8_400_00, 28_600_00), salarySplit(txs, jun, 20))
        // nothing this month: last month's largest income; saving more than is left goes negative
        assertEquals(Split(42_000_00, 5_000_00, 37_800_00, -800_00), salarySplit(txs, jun.plusMonths(1), 90))
        assertNull(salarySplit(txs, jun.plusMonths(3), 20))
    }

    @Test fun yearsToFreedomRules() {
        assertNull(yearsToFreedom(0, 0, 1_000, 22.0, 14.0))
        assertEquals(0.0, yearsToFreedom(200, 100, 0, 22.0, 14.0)!!, 0.0)
        // no real return: savings alone, 12 x 1,000 in a year
        assertEquals(1.0, yearsToFreedom(0, 12_000, 1_000, 14.0, 14.0)!!, 0.0)
        // 22 % return, 14 % inflation: about 7.0 % real a year, compounded monthly
        assertEquals(1.0, yearsToFreedom(100_000, 107_000, 0, 22.0, 14.0)!!, 0.0)
        assertNull(yearsToFreedom(100, 1_000, 0, 10.0, 10.0))  // never within 80 years
    }
}
