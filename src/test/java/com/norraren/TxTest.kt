/*
 * Drives the app end to end on a Robolectric phone, and tests its CSV format directly. Each screen
 * test goes through open. It feeds an inbox text in the id|address|epochMillis|body line format to
 * the phone, empties the database, launches MainActivity, unlocks it and waits for the "Imported"
 * toast before running its body. Helpers then tap and type by visible text and poll with wait.
 * Assertions read rows from the activity's MainVm, the list the screen renders.
 * csvQuotingAndBadRows launches nothing and calls toCsv and parseCsv alone.
 */
package com.norraren

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.norraren.Phone.awaitToast
import com.norraren.Phone.unlock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Not wider than 320dp: a Compose dialog holding a text field never idles on a wider Robolectric screen (robolectric#8460).
@Config(qualifiers = "w320dp-h1400dp-xhdpi")
class TxTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Looked up again on each use, so it reaches whatever database instance AppDb.get returns at
     * that moment.
     */
    private val dao get() = AppDb.get(Phone.app).dao()
    /**
     * Assigned inside open before the body runs, so vm(), rows() and cat() work only within a test
     * body.
     */
    private lateinit var sc: ActivityScenario<MainActivity>
    /**
     * The inbox file Phone.setUp returned; activityActions appends an SMS to it and scans again.
     */
    private lateinit var box: File
    /**
     * onActivity runs the block synchronously, so v is set before the return, and the provider
     * hands back the MainVm the activity holds.
     */
    private fun vm(): MainVm { lateinit var v: MainVm; sc.onActivity { v = ViewModelProvider(it)[MainVm::class.java] }; return v }
    // The rows as the app holds them (vm.txs, what the screen shows): a test-side DAO read may return an old snapshot here.
    private fun rows() = vm().txs.value
    /**
     * Categories of merchants starting with m, in the view model's order. Tests compare them as
     * lists, where newer rows come first: the minute-4 income from MOHAMED precedes the minute-3
     * transfer out.
     */
    private fun cat(m: String) = rows().filter { it.merchant.startsWith(m) }.map { it.category }
    /**
     * Case-sensitive substring match over every node; true as soon as one node holds t.
     */
    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    /**
     * Polls the condition until it holds, failing the test after 20 seconds.
     */
    private fun wait(c: () -> Boolean) = compose.waitUntil(20_000, c)
    /**
     * Takes the first node holding t, scrolls it into view, then clicks it.
     */
    private fun tap(t: String) = compose.onAllNodesWithText(t, substring = true).onFirst().performScrollTo().performClick()

    /** Today's first minutes, [m] minutes in, so "this month" holds on any day. */
    private fun sms(m: Int, from: String, body: String) =
        "$m|$from|${LocalDate.now().atStartOfDay(ZoneId.systemDefault()).plusMinutes(m.toLong()).toInstant().toEpochMilli()}|$body\n"
    /**
     * The first argument is both the SMS id and its minute of today, e.g. kfc(7, "50.00") is SMS 7
     * at 00:07.
     */
    private fun kfc(m: Int, egp: String) = sms(m, "NBE", "NBE: EGP $egp has been debited from your account for a purchase at KFC NASR CITY on 06/12/2026.")
    private val uber = sms(6, "AlAhly", "AlAhly: Your card ending 3390 has been used for a purchase of EGP 96.00 at UBER TRIP on 16/12/2026.")
    private val netflix = sms(5, "HSBC", "HSBC: Your card ending 4821 has been used for USD 19.99 at NETFLIX.COM on 03/12/2026.")
    /**
     * Six SMS: KFC debits of 385.00 and 120.00, a 3,500.00 transfer out to MOHAMED ALI and the
     * same amount coming in, a USD charge at NETFLIX.COM and a 96.00 UBER TRIP purchase.
     */
    private val inbox = kfc(1, "385.00") + kfc(2, "120.00") +
        sms(3, "AlAhly", "AlAhly: Instant transfer of EGP 3,500.00 from your account **5521 to MOHAMED ALI on 30/11/2026.") +
        sms(4, "NBE", "NBE: Your account has received a transfer of EGP 3,500.00 from MOHAMED ALI on 08/12/2026.") + netflix + uber

    /**
     * Settings are written after the tables are emptied and before launch, so they are in place
     * from the first start; the 60-second wait covers the first inbox scan.
     */
    private fun open(text: String, settings: Map<String, String> = emptyMap(), body: (ActivityScenario<MainActivity>) -> Unit) {
        box = Phone.setUp(text)
        // The reset database still holds an earlier test's rows on this phone: start from empty tables.
        runBlocking(Dispatchers.IO) { AppDb.get(Phone.app).clearAllTables(); settings.forEach { (k, v) -> dao.upsertSetting(Setting(k, v)) } }
        ActivityScenario.launch(MainActivity::class.java).use { sc = it; compose.unlock(); compose.awaitToast("Imported", 60_000); body(it) }
    }

    /**
     * An empty merchant skips typing so the dialog's checks can be tested. A given type clicks the
     * last node with that label, because the same word can also stand elsewhere on screen.
     */
    private fun add(merchant: String, amount: String, type: String? = null) {
        compose.onNodeWithContentDescription("Add transaction").performClick()
        if (merchant.isNotEmpty()) compose.onNodeWithText("Merchant").performTextInput(merchant)
        compose.onNodeWithText("Amount (EGP)").performTextInput(amount)
        type?.let { compose.onAllNodesWithText(it).onLast().performClick() }
        compose.onNodeWithText("Save").performClick()
        compose.waitForIdle()
    }

    /**
     * ownNames turns the income from MONA ADEL, despite its upper case, into an own transfer.
     * Amounts become minor units: "50.5" gives 5050 and "1,000" gives 100000.
     */
    @Test fun addByHand() = open("", mapOf("ownNames" to "Mona Adel")) {
        add("Zxqv Shop", "50.5")
        add("MONA ADEL", "1,000", "Income")
        compose.onNodeWithText("Activity").performClick()
        add("Uber", "120")
        wait { rows().size == 3 }
        assertEquals(setOf(Triple("Uber", 12000L, "Transport"), Triple("Zxqv Shop", 5050L, "Other"), Triple("MONA ADEL", 100000L, "Own transfer")),
            rows().map { Triple(it.merchant, it.amountMinor, it.category) }.toSet())
        wait { has("Zxqv Shop") && has("↔ MONA ADEL") }
        // An empty merchant or an unreadable amount leaves the dialog open with nothing saved;
        // Cancel closes it and the count stays at three.
        add("", "10"); assertTrue(has("Add transaction")); compose.onNodeWithText("Cancel").performClick()
        add("Foo", "abc"); assertTrue(has("Add transaction")); compose.onNodeWithText("Cancel").performClick()
        compose.waitForIdle(); assertEquals(3, rows().size)
    }

    @Test fun activitySearchAndFilter() = open(inbox) {
        compose.onNodeWithText("Activity").performClick()
        wait { has("UBER TRIP") && has("KFC NASR CITY") }
        fun search(q: String, vararg shown: String) {
            compose.onNodeWithText("Search merchant, category or SMS").performTextReplacement(q); compose.waitForIdle()
            // Each merchant must show exactly when it is listed in shown; the check looks for the
            // name followed by a space.
            listOf("KFC", "UBER", "NETFLIX.COM", "MOHAMED").forEach { assertEquals("$q: $it", it in shown, has("$it ")) }
        }
        // "transport" matches by category and "ending 3390" by SMS text, which the list does not
        // display at this point.
        search("kfc", "KFC"); search("at ~50", "NETFLIX.COM"); search("transport", "UBER"); search("ending 3390", "UBER")
        compose.onNodeWithText("Search merchant, category or SMS").performTextReplacement("")
        compose.onNodeWithText("Income").performClick(); compose.waitForIdle()
        assertTrue(has("MOHAMED") && !has("KFC") && !has("UBER"))
        compose.onNodeWithText("All").performClick()
        // SMS bodies stay hidden until the showSms setting is "1", set here through the view model
        // rather than the screen.
        assertFalse(has("has been used for a purchase of EGP 96.00"))
        vm().set("showSms", "1")
        wait { has("has been used for a purchase of EGP 96.00") }
    }

    @Test fun activityActions() = open(inbox) {
        compose.onNodeWithText("Activity").performClick()
        // Both 3,500.00 transfers end up paired as an own transfer; spent holds this month's
        // expense before any change.
        wait { cat("MOHAMED") == listOf("Own transfer", "Own transfer") }
        val ym = YearMonth.now(); val spent = monthStats(rows(), ym).expense
        // Choosing Health for one KFC row moves both KFC rows.
        tap("KFC"); tap("Health"); wait { cat("KFC") == listOf("Health", "Health") }
        // The rule is stored: a later SMS from the merchant lands in Health too.
        box.appendText(kfc(7, "50.00")); compose.onNodeWithText("Home").performClick()
        compose.onNodeWithContentDescription("Scan SMS").performClick(); wait { cat("KFC") == listOf("Health", "Health", "Health") }
        compose.onNodeWithText("Activity").performClick()
        tap("UBER"); tap("Mark as own transfer"); wait { cat("UBER") == listOf("Own transfer") }
        // The new 50.00 KFC debit adds 5000, and UBER TRIP, now an own transfer, drops its 9600
        // from the month's expense.
        assertEquals(spent + 5000 - 9600, monthStats(rows(), ym).expense)
        // Unmarking splits the pair: the income keeps no category and the outgoing row becomes
        // Transfer.
        tap("MOHAMED"); tap("Unmark own transfer"); wait { cat("MOHAMED") == listOf(null, "Transfer") }  // the income keeps none
        tap("NETFLIX"); tap("Edit")
        compose.onNodeWithText("Amount (EGP)").performTextReplacement("1100"); compose.onNodeWithText("Save").performClick()
        // Saving 1100 stores 110000 minor units, and the row keeps smsId 5, the NETFLIX SMS.
        wait { rows().single { it.merchant.startsWith("NETFLIX") }.amountMinor == 110000L }
        assertEquals(5L, rows().single { it.merchant.startsWith("NETFLIX") }.smsId)
        // Seven rows before the delete. The KFC rows left are 120.00 and 385.00, so the first KFC
        // row tapped was the newest, the 50.00 debit.
        tap("KFC"); tap("Delete"); wait { rows().size == 6 }
        assertEquals(listOf(12000L, 38500L), rows().filter { it.merchant.startsWith("KFC") }.map { it.amountMinor })
        // Edit and delete re-ran the pairing; the unmarked pair stays apart (nopair).
        assertEquals(listOf(null, "Transfer"), cat("MOHAMED"))
        tap("UBER"); tap("Show original SMS"); assertTrue(has("card ending 3390 has been used"))
    }

    /**
     * fields leaves out row ids, so rows restored from CSV can equal the originals.
     */
    @Test fun csvExportAndRestore() = open(kfc(1, "385.00") + netflix + uber) { sc ->
        wait { rows().size == 3 }
        fun fields() = rows().map { listOf(it.merchant, it.amountMinor, it.type, it.timestamp, it.category, it.smsId) }.toSet()
        val before = fields()
        val out = File(Phone.app.cacheDir, "out.csv")
        // Opens the More menu and clicks button. It then checks the action of the document picker
        // that started and answers it with file f as RESULT_OK, returning the toast text that
        // follows.
        fun pick(button: String, f: File, action: String): String {
            ShadowToast.reset()
            compose.onNodeWithContentDescription("More").performClick()
            compose.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(button))
            compose.onNodeWithText(button).performClick(); compose.waitForIdle()
            sc.onActivity { a ->
                val r = shadowOf(a).nextStartedActivityForResult
                assertEquals(action, r.intent.action)
                shadowOf(a).callOnActivityResult(r.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
            }
            return compose.awaitToast(if (action == Intent.ACTION_CREATE_DOCUMENT) "Export" else "Restored")
        }
        // A path in a directory that does not exist makes the export report failure without ending
        // the test.
        assertEquals("Export failed", pick("Export transactions (CSV)", File("/nonexistent/dir/x.csv"), Intent.ACTION_CREATE_DOCUMENT))
        assertEquals("Exported", pick("Export transactions (CSV)", out, Intent.ACTION_CREATE_DOCUMENT))
        val lines = out.readLines()
        // One header line plus one line for each of the three rows.
        assertEquals(listOf("type,amountMinor,currency,merchant,note,timestamp,smsId,category", 4), listOf(lines[0], lines.size))
        rows().forEach { vm().delete(it) }; wait { rows().isEmpty() }
        assertEquals("Restored 3 transactions", pick("Import transactions (CSV)", out, Intent.ACTION_OPEN_DOCUMENT))
        wait { fields() == before }
        // Importing the same file again restores nothing, so existing rows are not added twice; a
        // plain text file restores nothing either.
        assertEquals("Restored 0 transactions", pick("Import transactions (CSV)", out, Intent.ACTION_OPEN_DOCUMENT))
        val junk = File(Phone.app.cacheDir, "notes.txt").apply { writeText("Shopping list\nmilk, eggs\n") }
        assertEquals("Restored 0 transactions", pick("Import transactions (CSV)", junk, Intent.ACTION_OPEN_DOCUMENT))
        compose.waitForIdle(); assertEquals(3, rows().size)
    }

    @Test fun csvQuotingAndBadRows() {
        // odd packs a comma, quotes and a newline into its fields, and all of them must survive
        // the round trip.
        val odd = Tx(amountMinor = 150050, type = TxType.EXPENSE, merchant = "Smith, \"Jr\" & Co", note = "two\nlines, quoted \"x\"",
            timestamp = 1_700_000_000_000, smsId = 7, category = "Food")
        val plain = Tx(amountMinor = 1999, currency = "USD", type = TxType.INCOME, merchant = "Refund", timestamp = 5)
        val csv = toCsv(listOf(odd, plain))
        assertTrue(csv.contains("\"Smith, \"\"Jr\"\" & Co\""))
        assertEquals(listOf(odd, plain), parseCsv(csv))
        // CRLF line endings parse the same as LF.
        assertEquals(listOf(plain, plain), parseCsv(toCsv(listOf(plain, plain)).replace("\n", "\r\n")))
        // An unknown type or a non-numeric amount drops only that row; binary junk yields an empty
        // list.
        assertEquals(listOf(plain), parseCsv(csv.replace("EXPENSE,", "LOAN,")))
        assertEquals(listOf(plain), parseCsv(csv.replace("150050", "15x")))
        assertEquals(emptyList<Tx>(), parseCsv("%PDF-1.4\n\u0000\u0001"))
    }
}
