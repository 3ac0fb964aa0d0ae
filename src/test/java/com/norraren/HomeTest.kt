/*
 * Drives the app under Robolectric against a fake SMS inbox and checks the home screen, budget
 * editing, budget alerts, the safe-to-spend widget and the plain money functions behind them. Each
 * UI test goes through open, which writes inbox lines built by sms and its helpers and stores any
 * budgets. It then resets the WorkManager and view-model factory, launches MainActivity and passes
 * the lock. Before running the test body it waits until the first scan has stored the expected row
 * count. Timestamps come from at, so every inbox sits relative to the current month and expected
 * figures move with the day through daysLeft. scanMore appends to the same inbox file and taps the
 * scan action again.
 */
package com.norraren

import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import androidx.work.testing.WorkManagerTestInitHelper
import com.norraren.Phone.app
import com.norraren.Phone.unlock
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

/**
 * NATIVE graphics mode makes View.draw paint real pixels, which bar() reads back from a bitmap.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Not wider than 320dp: a dialog holding a text field never idles on a wider Robolectric screen (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp-xhdpi")
class HomeTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val now = YearMonth.now()
    private val today = LocalDate.now()
    /**
     * Days left including today: on the 30th of a 30-day month this is 1, so the whole safe amount
     * belongs to today.
     */
    private val daysLeft = today.lengthOfMonth() - today.dayOfMonth + 1
    /**
     * Running SMS id: each sms call takes the next value, so every inbox line in a test has its
     * own id.
     */
    private var n = 0
    private lateinit var inbox: File
    private lateinit var sc: ActivityScenario<MainActivity>

    /** Epoch ms: [back] months ago on day [d] at noon; this month: today's first minutes. */
    private fun at(back: Long, d: Int = 1): Long = (if (back == 0L) today.atStartOfDay().plusMinutes(d.toLong())
        else now.minusMonths(back).atDay(d).atTime(12, 0)).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    /**
     * One inbox line in the provider file's form id|sender|epoch ms|body, ending in a newline.
     */
    private fun sms(ts: Long, from: String, body: String) = "${++n}|$from|$ts|$body\n"
    /**
     * The default balance 10,000 is what homeOverMonths adds to the salary's 40,000 to get 50,000
     * in accounts.
     */
    private fun kfc(ts: Long, egp: String, bal: String = "10,000") = sms(ts, "NBE",
        "NBE: EGP $egp.00 has been debited from your account for a purchase at KFC NASR CITY on 01/01/2026. Available balance EGP $bal.00.")
    /**
     * A 20,000 salary credit; a balance sentence is appended only when bal is given.
     */
    private fun pay(ts: Long, bal: String = "") = sms(ts, "AlAhly", "AlAhly: Your account **5521 has been credited with EGP 20,000.00 " +
        "salary from ACME EGYPT LLC on 01/01/2026.${if (bal.isEmpty()) "" else " Available balance EGP $bal.00."}")
    /**
     * A card purchase with no balance; budgetAlertsOncePerLevel expects it counted under
     * Transport.
     */
    private fun uber(ts: Long, egp: String) = sms(ts, "AlAhly",
        "AlAhly: Your card ending 3390 has been used for a purchase of EGP $egp.00 at UBER TRIP on 16/12/2026.")

    /**
     * Read on every use, because Phone.setUp clears AppDb's instance and each test gets a new
     * database.
     */
    private val dao get() = AppDb.get(app).dao()
    private fun rows() = runBlocking { dao.allOnce().size }
    /**
     * Matches by substring, so a label may be part of a longer line.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Expects exactly one scrollable node, and fails when no node holding t can be scrolled to, so
     * see also acts as an assertion.
     */
    private fun see(t: String) { compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(t, substring = true)) }
    /** Idles the paused main looper (where the app's coroutines resume) until [c]; waitUntil doesn't. */
    private fun wait(c: () -> Boolean) { repeat(100) { compose.waitForIdle(); if (c()) return; Thread.sleep(200) }; fail("timed out") }
    /**
     * The text of every posted notification, filtered down to the budget alerts.
     */
    private fun notes() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }.filter { "budget" in it }

    /** The start with [text] as the inbox and [budgets] set; waits for the first scan to store [count] rows. */
    private fun open(text: String, count: Int, vararg budgets: Budget, body: () -> Unit) {
        inbox = Phone.setUp(text)
        // Budgets are stored before launch, so the first scan and the home screen already see
        // them.
        runBlocking { budgets.forEach { dao.upsertBudget(it) } }
        // Per-test WorkManager, and no view-model factory left holding an earlier test's Application.
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        ActivityScenario.launch(MainActivity::class.java).use {
            // After the row count is reached it idles once more, so the screen has redrawn from
            // the stored rows before body asserts.
            sc = it; compose.unlock(); wait { rows() >= count }; compose.waitForIdle(); body()
        }
    }

    /**
     * Appends one or more SMS lines to the live inbox copy, taps scan and waits for count, which
     * is the running total of rows, not the number added.
     */
    private fun scanMore(line: String, count: Int) {
        inbox.appendText(line); compose.onNodeWithContentDescription("Scan SMS").performClick(); wait { rows() >= count }
    }

    /**
     * Each of six past months holds a 20,000 salary and a KFC debit: in the last three months that
     * debit is 1,590 plus a 410 VODAFONE bill, 2,000 in all, and before that only 1,000, so
     * spending doubles while income stays flat. This month adds a salary with balance 40,000 and a
     * 26,000 debit, 17 rows in total.
     */
    @Test fun homeOverMonths() {
        val text = (1L..6).joinToString("") { b ->
            pay(at(b)) + kfc(at(b, 10), if (b > 3) "1,000" else "1,590") +
                (if (b <= 3) sms(at(b, 12), "NBE", "NBE: Payment of EGP 410.00 to VODAFONE EGYPT on 12/11/2026 has been debited from your account.") else "")
        } + pay(at(0, 1), "40,000") + kfc(at(0, 2), "26,000")
        // 100_000 minor units is a 1,000 Food budget, which this month's 26,000 exceeds.
        open(text, 17, Budget("Food", 100_000)) {
            // Safe per day is 50,000 in accounts less the unpaid 410 bill, 5,000,000 − 41,000
            // minor, over daysLeft; 6,000 is 26,000 spent against 20,000 earned; 4,920/yr is 12 ×
            // 410.
            val want = listOf(now.toLabel(), "Safe to spend per day", money((5_000_000L - 41_000) / daysLeft),
                "50,000 in your accounts minus 410 of bills still due, over the $daysLeft days left. Spent so far: 26,000.",
                "Over budget: Food", "Savings rate 0% — aim for 20%+", "Lifestyle creep: spending up 100% vs income 0% over 3 months",
                "You spent and saved 6,000 more than you earned this month", "Watch list",
                "Spending more than you earn — Spent and saved 26,000 against income of 20,000 this month.",
                "Money freedom", "3,000,000", "Not reached within 80 years", "KFC NASR CITY", "26,000 / 1,000",
                "Balances (statement)", "AlAhly", "40,000", "Detected recurring", "~410/mo committed · 4,920/yr", "VODAFONE EGYPT", "~day 12")
            want.forEach { see(it); assertTrue("missing: $it", has(it)) }
            // The current month is the newest, so Next is disabled.
            see("Next  ›"); compose.onNodeWithText("Next  ›").assertIsNotEnabled()
            compose.onNodeWithText("‹  Prev").performClick()
            // A past month shows no safe-to-spend card but still lists last month's VODAFONE
            // payment.
            assertTrue(has(now.minusMonths(1).toLabel()) && !has("Safe to spend per day")); see("VODAFONE EGYPT"); see("‹  Prev")
            // Six more taps reach seven months back, before the oldest SMS, where both empty-state
            // texts show.
            repeat(6) { compose.onNodeWithText("‹  Prev").performClick() }
            see("No transactions this month."); see("No expenses this month.")
        }
    }

    /**
     * One 1,200 KFC debit this month and no budgets, so every budget here is set through the
     * Budgets tab.
     */
    @Test fun budgetsEdit() = open(kfc(at(0), "1,200"), 1) {
        compose.onNode(hasText("Budgets") and hasClickAction()).performClick()
        // Taps the Edit button in cat's row, replaces the only text field's content with v and
        // saves.
        fun edit(cat: String, v: String) {
            compose.onNode(hasText("Edit") and hasAnySibling(hasText(cat))).performClick()
            compose.onNode(hasSetTextAction()).performTextReplacement(v); compose.onNodeWithText("Save").performClick()
            compose.waitForIdle()
        }
        fun bar(): Int { // the colour a quarter into Food's bar, drawn as the phone draws the window
            val n = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo) and hasAnySibling(hasText("Food"))).fetchSemanticsNode()
            var px = 0; sc.onActivity { val v = it.window.decorView
                // A quarter of the width lies inside the filled part both at 80% and when over
                // budget, so the pixel is the fill colour.
                px = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { b -> v.draw(Canvas(b)) }
                    .getPixel((n.positionInWindow.x + n.size.width / 4).toInt(), (n.positionInWindow.y + n.size.height / 2).toInt()) }
            return px
        }
        // 1,200 of 1,500 is 80% used.
        edit("Food", "1500"); wait { has("1,200 of 1,500 EGP") }
        assertEquals(0xFFB57A00.toInt(), bar())
        // The total line sums the budgets, 1,500 + 500 = 2,000, against the 1,200 spent.
        edit("Groceries", "500"); wait { has("1,200 of 2,000 EGP") }
        // A non-numeric value leaves the budget as it was; with no text change to wait for, it
        // idles once and checks the old text.
        edit("Food", "abc"); compose.waitForIdle(); assertTrue(has("1,200 of 1,500 EGP"))
        // 1,200 of 1,000 is 120%, over budget.
        edit("Food", "1000"); wait { has("1,200 of 1,000 EGP") }
        // The over-budget fill colour must differ from the 80% one checked above.
        assertEquals(0xFFEB6834.toInt(), bar())
        // An empty value removes Food's budget; only the old text going away is waited on.
        edit("Food", ""); wait { !has("1,200 of 1,000 EGP") }
        compose.onNode(hasText("no budget") and hasAnySibling(hasText("Food"))).assertExists()
    }

    /**
     * Food's budget is 1,000 and Transport's 100; the 850 debit is 85% of Food, past the 80%
     * level.
     */
    @Test fun budgetAlertsOncePerLevel() = open(kfc(at(0), "850"), 1, Budget("Food", 100_000), Budget("Transport", 10_000)) {
        wait { notes().isNotEmpty() }
        assertEquals(listOf("Food is at 80% of budget: 850 / 1,000"), notes())
        // 200 more makes 1,050, past 100%, and afterwards the exceeded alert is the only budget
        // notification showing.
        scanMore(kfc(at(0, 3), "200"), 2); wait { notes().any { "exceeded" in it } }
        assertEquals(listOf("Food budget exceeded: 1,050 / 1,000"), notes())
        // Clears posted notifications so the next check sees only alerts posted after this point.
        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        // Another 100 keeps Food over budget without a second exceeded alert, while 150 on Uber is
        // Transport's first, at 150 of 100.
        scanMore(kfc(at(0, 4), "100") + uber(at(0, 5), "150"), 4); wait { notes().isNotEmpty() }
        assertEquals(listOf("Transport budget exceeded: 150 / 100"), notes())
    }

    /**
     * A salary with no balance in its SMS, so safe to spend is the month's money left: 20,000, or
     * 2,000,000 minor, over daysLeft.
     */
    @Test fun widgetShowsPerDay() = open(pay(at(0)), 1) {
        val mgr = shadowOf(AppWidgetManager.getInstance(app))
        val id = 1; val cn = android.content.ComponentName(app, SafeWidget::class.java)
        AppWidgetManager.getInstance(app).bindAppWidgetIdIfAllowed(id, cn)
        // Sends the update broadcast a launcher would send, so the provider renders widget id 1.
        app.sendBroadcast(android.content.Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id)))
        // The widget's safe_value text, or the string "null" while no view exists yet.
        fun shown() = mgr.getViewFor(id)?.findViewById<TextView>(R.id.safe_value)?.text.toString()
        val before = money(2_000_000L / daysLeft); wait { shown() == before }; assertTrue(has(before))
        compose.onNodeWithContentDescription("Add transaction").performClick()
        compose.onNode(hasSetTextAction() and hasText("Merchant")).performTextInput("Bakery")
        compose.onNode(hasSetTextAction() and hasText("Amount (EGP)")).performTextInput("3000")
        compose.onNodeWithText("Save").performClick()
        // A 3,000 expense lowers money left to 17,000, and the widget follows with no further
        // broadcast from the test.
        val after = money(1_700_000L / daysLeft); wait { shown() == after }
    }

    @Test fun safeRecurringFreedomFlags() {
        val m = YearMonth.of(2026, 11)
        // A transaction back months before November 2026, on day (default 5) at noon.
        fun tx(back: Long, minor: Long, merchant: String = "Gym", type: TxType = TxType.EXPENSE, day: Int = 5, cat: String? = null) =
            Tx(amountMinor = minor, type = type, merchant = merchant, category = cat,
                timestamp = m.minusMonths(back).atDay(day).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli())
        // recurring: 3 months, within 20% of the median, active, paid this month; own transfers and 2-month merchants don't count
        val gym = listOf(tx(0, 10_000), tx(1, 11_900), tx(2, 9_000, day = 2), tx(2, 50_000, day = 1),
            tx(0, 5_000, "Rent", cat = "Own transfer"), tx(1, 5_000, "Rent", cat = "Own transfer"), tx(2, 5_000, "Rent", cat = "Own transfer"),
            tx(1, 777, "Club"), tx(2, 777, "Club"))
        // Gym's 10,000, 11,900 and 9,000 lie within 20% of 10,000; the extra 50,000 on 1 September
        // is not taken as the amount.
        assertEquals(listOf(Recurring("Gym", 10_000, 5, true)), recurring(gym, m))
        // One more Gym payment of 30,000 three months back and Gym is no longer reported.
        assertEquals(emptyList<Recurring>(), recurring(gym + tx(3, 30_000), m))
        // Two months later, in January, Gym is not reported.
        assertEquals(emptyList<Recurring>(), recurring(gym, m.plusMonths(2)))
        // safe: account balances (cards ignored) less unpaid bills, else the month's money left; today counts as a day
        val bal = listOf(Balance("NBE", "ACCOUNT", 300_000, 0), Balance("Card 1", "CARD", 250_000, 0))
        val dec31 = LocalDate.of(2026, 12, 31)
        // On 31 December only NBE's 300,000 counts, less Gym's 10,000 still unpaid that month;
        // with one day left that is 290,000 per day.
        assertEquals(Safe(300_000, true, 10_000), safe(gym, bal, dec31)); assertEquals(290_000L, safe(gym, bal, dec31).perDay(dec31))
        val left = safe(listOf(tx(0, 100_000)), bal.drop(1), m.atDay(1))
        // With only a card there is no account balance, so safe is the month's money left,
        // −100,000 from one expense and no income, and on 1 November all 30 days remain.
        assertEquals(Safe(-100_000, false, 0), left); assertEquals(-100_000L / 30, left.perDay(m.atDay(1)))
        // freedom: empty months are skipped, savings of all time plus assets; years capped at 80
        val f = freedom(listOf(tx(0, 20_000), tx(2, 40_000), tx(9, 5_000, type = TxType.SAVINGS)), m, 1_000)
        // Monthly spend 30,000 is (20,000 + 40,000) / 2 with October skipped; the target 9,000,000
        // is 300 × 30,000; 6,000 is February's 5,000 saved plus 1,000 of assets.
        assertEquals(Freedom(30_000, 9_000_000, 6_000), f)
        // Runway is 6,000 / 30,000 = 0.2 months.
        assertEquals(6_000f / 9_000_000, f.progress); assertEquals(0.2, f.runwayMonths, 1e-9)
        assertNull(yearsToFreedom(0, 0, 100, 22.0, 14.0)); assertEquals(0.0, yearsToFreedom(10, 10, 0, 22.0, 14.0))
        // 1,000,000 at 1 a month with no return takes longer than 80 years, so null; 1,200 at 100
        // a month is 12 months, one year.
        assertNull(yearsToFreedom(0, 1_000_000, 1, 0.0, 0.0)); assertEquals(1.0, yearsToFreedom(0, 1_200, 100, 0.0, 0.0))
        // flags: most severe first; fees; card use against its limit; no savings for 3 months
        val cfg = cfgOf(listOf(Setting("limit:Card 1", "1000000")))
        // Income of 100,000 in each of three months and a 150,000 fee this month: spending exceeds
        // income, and nothing is saved in three months.
        val txs = (0L..2).map { tx(it, 100_000, "Salary", TxType.INCOME) } + tx(0, 150_000, "Fee", cat = "Fees")
        assertEquals(listOf("Spending more than you earn", "No savings in 3 months", "Card 1 is 75% used", "Bank fees"),
            flags(txs, bal, cfg, m, m.atDay(30)).map { it.title })
    }
}
