package com.norraren

import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.norraren.Phone.app
import com.norraren.Phone.unlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.YearMonth
import java.time.ZoneId
import java.time.ZoneOffset.UTC

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h3000dp-xhdpi")
class AnalysisTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val now = YearMonth.now()
    private var n = 0

    /** [back] months ago on day 1 at noon; this month: today's first minutes. */
    private fun at(back: Long, min: Long = 0): Long = (if (back == 0L) LocalDate.now().atStartOfDay().plusMinutes(min)
        else now.minusMonths(back).atDay(1).atTime(12, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    private fun sms(ts: Long, from: String, body: String) = "${++n}|$from|$ts|$body\n"
    private val tpl = "Your HSBC card ending # has been used for a purchase of EGP # at (merchant) on #."
    private val seoudi = "Your HSBC card ending 4821 has been used for a purchase of EGP %s.00 at SEOUDI MARKET ZAMALEK on 01/01/2026."
    /** Six months: groceries 500..1,000, KFC 300, salary 20,000; this month a card repayment (and a refund in open()). */
    private val inbox = (0L..5).joinToString("") { b ->
        sms(at(b, 1), "HSBC", seoudi.format("${1000 - 100 * b}")) + sms(at(b, 2), "AlAhly",
            "AlAhly: Your account **5521 has been credited with EGP 20,000.00 salary from ACME EGYPT LLC on 01/01/2026.") +
            sms(at(b, 3), "NBE", "NBE: EGP 300.00 has been debited from your account for a purchase at KFC NASR CITY on 01/01/2026.")
    } + sms(at(0, 4), "HSBC", "HSBC: Thank you for your payment of EGP 5,000.00 towards your credit card ending 4821 on 12/12/2026.")

    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun tap(t: String, i: Int = 0) { compose.onAllNodesWithText(t)[i].performClick(); compose.waitForIdle() }
    private fun want(vararg t: String) = t.forEach { assertTrue("missing: $it", has(it)) }
    private fun dialog(vararg t: String) = t.forEach {
        assertTrue("not in dialog: $it", compose.onAllNodes(hasText(it) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty()) }
    private fun clip() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()

    private fun open(body: (ActivityScenario<MainActivity>) -> Unit) {
        Phone.setUp(inbox)
        runBlocking { AppDb.get(app).dao().run { upsertBudget(Budget("Groceries", 200_000))
            insert(Tx(amountMinor = 10_000, type = TxType.INCOME, merchant = "SEOUDI MARKET ZAMALEK", timestamp = at(0, 5), category = "Groceries")) } }
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            compose.unlock()
            compose.waitUntil(30_000) { runBlocking { AppDb.get(app).dao().allOnce().size } >= 20 }
            tap("Analysis"); body(sc)
        }
    }

    @Test fun analysisMonthsCardsAndDrillDown() = open { sc ->
        want(now.toLabel(), "${now.toLabel()} wrapped", "1,300", "Safe Spending Runway", "Expected for the month (average of 3)")
        tap("Breakdown")
        want("1,000 / 2,000 · 76%", "▲ 11%", "Six Months by Category")
        // A category (this vs last month), a purchase and a merchant: their expenses only, not the Groceries refund.
        listOf("Groceries →" to 1, "SEOUDI MARKET ZAMALEK · Groceries →" to 0, "SEOUDI MARKET ZAMALEK · 1× →" to 0).forEach { (t, i) ->
            tap(t, i); dialog("Total", "1,000", "Count", "1×", "Average", seoudi.format("1000")); tap("Close")
        }
        compose.onNodeWithText("Insights (", substring = true).performClick()
        tap("Top category: Groceries")
        dialog("Groceries accounts for 71% of expenses (4,500).", "4,500", "6×", "750")
        tap("Close"); tap("‹  Prev")
        want(now.minusMonths(1).toLabel(), "Flags")
        tap("Explore"); want("Slice your money")
        sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle()
        want(now.minusMonths(1).toLabel(), "Overview")
        repeat(5) { tap("‹  Prev") }
        want(now.minusMonths(6).toLabel(), "No earlier month with spending to predict from.")
        tap("Breakdown"); want("No spending yet.")
    }

    @Test fun exploreChoicesChangeRows() = open {
        tap("Explore"); want("Total by Category", "Groceries")
        tap("Merchant"); want("Total by Merchant", "SEOUDI MARKET ZAMALEK")
        tap("Weekday", 1); want("↳ ")
        tap("Count"); want("Count by Merchant", "3× · 50%")
        assertTrue(!has("Card payment")); compose.onNode(isToggleable() and hasAnySibling(hasText("Include moves", true))).performClick(); compose.waitForIdle()
        want("Card payment", "3× · 42%")
        tap("12 months"); want("6× · 46%")
        tap("Income"); want("ACME EGYPT LLC", "6× · 85%")
        tap("Drill down →")
        want("ACME EGYPT LLC (6×)", "Merchant · Total: 120,000 · Avg: 20,000", "salary from ACME EGYPT LLC")
    }

    @Test fun exportForAnalysisSummaryCsvCopyShare() = open { sc ->
        tap("Export"); tap("Copy")
        assertTrue(clip().startsWith("# UNIQUE MERCHANTS") && "# UNIQUE SMS TEMPLATES\ncount,bank,channel,template\n" in clip())
        assertTrue("\n6,HSBC,Card purchase,$tpl" in clip())
        val switch = isToggleable() and hasAnyAncestor(isDialog())
        fun flip(i: Int) { compose.onAllNodes(switch)[i].performClick(); compose.waitForIdle(); tap("Copy") }
        flip(0)
        assertTrue(clip().startsWith("month,day,weekday,hour,type,channel,bank,card,category,merchant,size\n"))
        assertTrue(clip().contains(",Card 1,Groceries,SEOUDI MARKET ZAMALEK,"))
        flip(1); assertTrue(clip().contains(",Card 1,Groceries,,") && !clip().contains("SEOUDI"))
        flip(2); assertTrue(clip().lines()[0].endsWith(",size,sms_shape") && clip().contains("at (name) on #."))
        tap("Share")
        sc.onActivity {
            val i = shadowOf(it).nextStartedActivity
            val send = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, i.action to send.action)
            assertEquals(clip(), send.getStringExtra(Intent.EXTRA_TEXT))
        }
        tap("Close"); tap("Explore"); tap("Export for analysis"); want("Unique merchants & templates")
    }

    private fun tx(m: Int, d: Int, egp: Long, merchant: String, cat: String?, type: TxType = TxType.EXPENSE,
                   sms: String? = null, from: String? = null) = Tx(amountMinor = egp * 100, type = type, merchant = merchant,
        timestamp = LocalDateTime.of(2026, m, d, 12, 0).toInstant(UTC).toEpochMilli(), category = cat, rawSms = sms, sender = from)

    @Test fun miningFindsPatternsBackedByFacts() {
        val txs = (3..5).map { tx(it, 5, 400, "VODAFONE", "Bills") } +
            listOf(100L, 130, 160).mapIndexed { i, v -> tx(4 + i, 7, v, "CREEP", "Food") } +
            (1..5).map { tx(it, 10, 500, "SHOP", "Groceries") } + tx(6, 11, 5000, "BIG", "Groceries") +
            (1..3).map { tx(6, it, 100_000, "MY HSBC", "Own transfer") }
        val june = YearMonth.of(2026, 6)
        val found = mine(facts(txs, UTC), june, LocalDate.of(2026, 6, 20))
        val titles = found.map { it.title }
        listOf("Top category: Groceries", "CREEP costs 26% more than before", "Unusually large: BIG", "VODAFONE hasn't been charged")
            .forEach { assertTrue("$it in $titles", it in titles) }
        assertEquals("Groceries accounts for 82% of expenses (7,500).", found[0].detail)
        assertEquals("From about 115 a month to 145.", found.first { it.title.startsWith("CREEP") }.detail)
        assertEquals(listOf(5000_00L), found.first { it.title.startsWith("Unusually") }.facts.map { it.tx.amountMinor })
        assertEquals(emptyList<Insight>(), mine(facts(txs.drop(6).take(3) + txs.takeLast(3), UTC), june))
    }

    @Test fun aggregateGroupsAndOrders() {
        val f = facts(listOf(tx(2, 1, 1000, "  Uber ", "Transport"), tx(1, 5, 300, "uber", "Transport")) +
            (1..3).map { tx(1, 6, 50, "KFC", "Food") }, UTC)
        assertEquals(listOf("2026-01", "2026-02"), aggregate(f, Dim.MONTH).map { it.label })
        assertEquals(listOf("Mon", "Tue", "Sun"), aggregate(f, Dim.WEEKDAY).map { it.label })
        val m = aggregate(f, Dim.MERCHANT)
        assertEquals(listOf("  Uber " to 1300_00L, "KFC" to 150_00L), m.map { it.label to it.total })
        assertEquals(listOf("KFC", "  Uber "), aggregate(f, Dim.MERCHANT, Measure.COUNT).map { it.label })
        assertEquals(listOf(650_00L, 1000_00L, 2L), listOf(m[0].avg, m[0].max, m[0].value(Measure.COUNT)))
        assertEquals(listOf("Under 100", "100–500", "500–2,000"), aggregate(f, Dim.SIZE).map { it.label })
    }

    @Test fun exportsMaskNamesNumbersAndPeople() {
        val card = "Your HSBC card ending 4821 has been used for a purchase of EGP %s at SEOUDI on 0%d/01/2026."
        val f = facts(listOf(tx(1, 1, 1000, "SEOUDI", "Groceries", sms = card.format("1,000.00", 1), from = "HSBC"),
            tx(1, 2, 2345, "SEOUDI", "Groceries", sms = card.format("2,345.00", 2), from = "HSBC"),
            tx(1, 3, 3500, "MOHAMED ALI", "Transfer", from = "AlAhly", sms = "AlAhly: Instant transfer of EGP 3,500.00 " +
                "from your account **5521 to MOHAMED ALI on 30/11/2026. Available balance EGP 54,710.40."),
            tx(1, 4, 1500, "SHOP 123456", "Shopping"),
            tx(1, 5, 50, "ZARA", "Shopping", from = "HSBC", sms = "Dear KARIM your HSBC card ending 4821 was used for EGP 50.00 at ZARA.")), UTC)
        val t = uniqueSmsTemplatesCsv(f, listOf("karim")).lines()
        assertEquals("2,HSBC,Card purchase,$tpl", t[1])
        assertTrue(t.any { it.endsWith("**# to (person) on #. Available balance EGP #.") })
        assertTrue(t.any { "Dear (me) your HSBC card ending # was used for EGP # at (merchant)." in it })
        val csv = anonymizedCsv(f, emptyList(), names = true, shapes = false).lines()
        assertEquals("2026-01,1,Thu,12,expense,Card purchase,HSBC,Card 1,Groceries,SEOUDI,2", csv[1])
        assertEquals(listOf("(person),5", "Manual,Manual,No card,Shopping,SHOP #,3"), listOf(csv[3].takeLast(10), csv[4].substringAfter("expense,")))
        assertTrue(anonymizedCsv(f, emptyList(), false, true).lines()[1]
            .endsWith(",Groceries,,2," + tpl.replace("(merchant)", "(name)")))
        val sum = exportAnalysisSummary(f, emptyList()).lines()
        assertEquals(listOf("# UNIQUE MERCHANTS (4 unique across 5 transactions)", "merchant,category,count,top_channel,banks,sizes",
            "SEOUDI,Groceries,2,Card purchase,HSBC,2-4"), sum.take(3))
        assertTrue("(person),Transfer,1,Transfer out,AlAhly,5" in sum && "SHOP #,Shopping,1,Manual,Manual,3" in sum)
    }

    @Test fun analysisSeriesCountElapsedDaysAndSkipOwnMoves() {
        val txs = listOf(tx(6, 1, 100, "A", "Food"), tx(6, 8, 300, "A", "Food"), tx(6, 9, 50, "B", "Food"),
            tx(6, 2, 1000, "ME", "Own transfer"), tx(6, 3, 5000, "PAY", null, TxType.INCOME))
        val june = YearMonth.of(2026, 6); val day10 = LocalDate.of(2026, 6, 10)
        assertEquals(listOf(200_00L, 25_00L, 0L, 0L, 0L, 0L, 0L), weekdayAverages(txs, june, day10, UTC))
        assertEquals(List(7) { 100_00L } + listOf(400_00L, 450_00L, 450_00L), cumulative(txs, june, day10, UTC))
        assertEquals(1000_00L, movedOwn(txs, june))
    }
}
