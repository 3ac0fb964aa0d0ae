/*
 * Exercises the app shell under Robolectric, with every test starting from Phone.setUp and an
 * empty inbox. It covers the greeting, tab titles and back navigation, the add extra and the
 * biometric lock with its re-lock timing and secure window flag. It also covers the crash report
 * screen and the weekly review job with its notification. UI tests launch MainActivity through
 * launch and pass the lock with unlock before reading the screen through texts. title polls the
 * semantics tree because a tab switch redraws asynchronously. back goes through the activity's
 * back dispatcher as a system back press would.
 */
package com.norraren

import android.app.NotificationManager
import android.content.ClipboardManager
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.content.Intent
import android.view.WindowManager
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.norraren.Phone.app
import com.norraren.Phone.texts
import com.norraren.Phone.unlock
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock
import java.io.File
import java.time.Duration
import java.time.LocalTime
import java.util.concurrent.TimeUnit

/** The app shell: start, tabs and back, quick add, app lock, crash screen, weekly review (jobs 1, 2, 3, 18). */
@RunWith(RobolectricTestRunner::class)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The "add" extra is always put, false by default, so a plain launch differs from quick add
     * only in its value.
     */
    private fun launch(add: Boolean = false): ActivityScenario<MainActivity> = ActivityScenario.launch(
        Intent(app, MainActivity::class.java).putExtra("add", add))

    /**
     * Hour buckets: 5–11 morning, 12–16 afternoon, 17–20 evening, otherwise night.
     */
    private fun greeting(h: Int) = when (h) {
        in 5..11 -> "Good morning"; in 12..16 -> "Good afternoon"; in 17..20 -> "Good evening"; else -> "Good night"
    }

    private fun title(t: String) = compose.waitUntil(5_000) { compose.texts().takeLast(6)[0] == t } // the top bar's title comes before the 5 bottom labels

    private fun back(sc: ActivityScenario<MainActivity>) { sc.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }

    /**
     * Opens More and, when click is given, taps that item on it.
     */
    private fun more(click: String? = null) {
        compose.onNodeWithContentDescription("More").performClick()
        click?.let { compose.onNodeWithText(it).performClick() }
    }

    // Tall screens where the test opens More: the whole list fits (a lazy list's prefetched rows can't be scrolled to).
    @Config(qualifiers = "w411dp-h1400dp") @Test fun startGreetsTabsSwitchAndBackRules() {
        Phone.setUp("")
        launch().use { sc ->
            compose.unlock()
            val t = compose.texts()
            val hi = t.single { it.startsWith("Good ") }
            // The hour of a minute ago is accepted too, so a launch at 11:59 checked at 12:00
            // still passes.
            assertTrue(t.toString(), hi in setOf(greeting(LocalTime.now().minusMinutes(1).hour), greeting(LocalTime.now().hour)))
            assertTrue(t.containsAll(listOf("Home", "Activity", "Budgets", "Analysis", "Plan")))
            compose.onNodeWithText("Activity").performClick(); title("Transactions")
            compose.onNodeWithText("Plan").performClick(); title("Growth plan")
            // The Budgets tab's title is the app name.
            compose.onNodeWithText("Budgets").performClick(); title("Norraren")
            compose.onNodeWithText("Analysis").performClick()
            compose.onNodeWithText("Explore").performClick(); title("Explore")
            // Back from Explore returns to the Analysis tab, with its Explore entry still present.
            back(sc); title("Norraren"); compose.onNodeWithText("Explore").assertExists()
            more("Audit transactions"); title("Audit")
            // Back from a screen opened from More returns to More, not to Home.
            back(sc); title("More")
            more("Explore transactions"); title("Explore")
            back(sc); compose.onNodeWithText("Explore").assertExists()
            more(); title("More")
            // Back from More lands on Home, whose title is the greeting read at start.
            back(sc); title(hi)
        }
    }

    @Test fun addExtraOpensAddDialogOnceOnLaunchAndNewIntent() {
        Phone.setUp("")
        launch(add = true).use { sc ->
            compose.unlock()
            // Launching with the extra opens the add dialog straight away.
            compose.onNodeWithText("Add transaction").assertExists()
            compose.onNodeWithText("Cancel").performClick()
            compose.onNodeWithText("Add transaction").assertDoesNotExist()
            compose.onNodeWithText("Activity").performClick(); compose.onNodeWithText("Home").performClick()
            // Leaving Home and coming back does not reopen the dialog, so the extra is acted on
            // once.
            compose.onNodeWithText("Add transaction").assertDoesNotExist()
            // A new intent carrying the extra reaches the running activity and opens the dialog
            // again.
            sc.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent().putExtra("add", true)) }
            compose.waitForIdle()
            compose.onNodeWithText("Add transaction").assertExists()
        }
    }

    @Config(qualifiers = "w411dp-h1400dp") @Test fun lockPromptRelockAndSwitch() {
        Phone.setUp("")
        val locked = { "Norraren is locked" in compose.texts() }
        fun secure(sc: ActivityScenario<MainActivity>): Boolean {
            // Reads the window flags on the UI thread through onActivity and tests FLAG_SECURE.
            var f = 0; sc.onActivity { f = it.window.attributes.flags }; return f and WindowManager.LayoutParams.FLAG_SECURE != 0
        }
        launch().use { sc ->
            compose.waitUntil(5_000) { locked() }
            // The locked screen sets FLAG_SECURE.
            assertTrue(secure(sc))
            ShadowBiometricPrompt.failCurrentSessionOnce()
            // A failed match followed by a user cancel leaves the app locked.
            ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "no")
            compose.waitForIdle(); assertTrue(locked())
            // Unlock shows the system prompt again, which unlock then answers.
            compose.onNodeWithText("Unlock").performClick(); compose.unlock()
            assertFalse(locked())
            sc.recreate(); compose.waitForIdle(); assertFalse(locked())  // a rotation keeps it unlocked
            // Each round stops the activity, advances the clock and resumes: 20 s away keeps it
            // unlocked, while 31 s away locks it again.
            for ((s, lock) in listOf(20L to false, 31L to true)) {
                sc.moveToState(Lifecycle.State.CREATED); ShadowSystemClock.advanceBy(Duration.ofSeconds(s))
                sc.moveToState(Lifecycle.State.RESUMED); compose.waitForIdle()
                assertEquals(lock, locked())
            }
            // The first toggle on More is the lock, and switching it off clears FLAG_SECURE.
            compose.unlock(); more()
            compose.onAllNodes(isToggleable())[0].performClick()
            assertFalse(secure(sc))
        }
        // A new launch keeps the lock off, with no prompt and no flag, and switching it back on
        // sets the flag at once.
        launch().use { sc ->
            compose.waitForIdle()
            assertTrue("Home" in compose.texts() && !locked() && !secure(sc))
            more(); compose.onAllNodes(isToggleable())[0].performClick()
            assertTrue(secure(sc))
        }
    }

    @Test fun noScreenLockOpensUnlocked() {
        Phone.setUp("")
        // The biometric manager reports it cannot authenticate, so launch goes straight to Home.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        launch().use {
            compose.waitForIdle()
            assertFalse("Norraren is locked" in compose.texts())
            assertTrue("Home" in compose.texts())
        }
    }

    @Test fun crashIsShownNextLaunchCopiedAndCleared() {
        Phone.setUp("")
        val keep = Thread.getDefaultUncaughtExceptionHandler()
        try {
            // Launching installs the app's handler, and calling it with boom-7 writes crash.txt;
            // whatever it throws is caught, and the original handler is restored in any case.
            launch().use { Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom-7")) }
        } catch (_: Throwable) {} finally { Thread.setDefaultUncaughtExceptionHandler(keep) }
        val f = File(app.filesDir, "crash.txt")
        assertTrue(f.readText().contains("boom-7"))
        launch().use {
            // The next launch shows the crash screen before the lock prompt.
            compose.waitUntil(5_000) { "Norraren crashed last time" in compose.texts() }
            assertTrue(compose.texts().any { "boom-7" in it })
            compose.onNodeWithText("Copy report").performClick()
            // Copy report puts the stack trace on the clipboard as the first item of the primary
            // clip.
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip.contains("IllegalStateException: boom-7"))
            compose.onNodeWithText("Continue").performClick()
            compose.unlock()
            // After Continue the report file is deleted, so this crash is not shown again.
            assertFalse(f.exists())
            assertTrue("Home" in compose.texts())
        }
    }

    @Test fun weeklyReviewEnqueuedOnceAndKept() {
        Phone.setUp("")
        WorkManagerTestInitHelper.initializeTestWorkManager(app)
        val wm = WorkManager.getInstance(app)
        launch().use { compose.waitForIdle() }
        // Launching enqueues exactly one unique periodic job, repeating every 7 days.
        val first = wm.getWorkInfosForUniqueWork("weekly-review").get().single()
        assertEquals(TimeUnit.DAYS.toMillis(7), first.periodicityInfo!!.repeatIntervalMillis)
        launch().use { compose.waitForIdle() }
        // A second launch keeps the existing job, since its id is unchanged.
        assertEquals(first.id, wm.getWorkInfosForUniqueWork("weekly-review").get().single().id)
    }

    @Test fun reviewWorkerNotifiesFiguresFromTheWeek() {
        Phone.setUp("")
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val w = TestListenableWorkerBuilder<ReviewWorker>(app).build()
        // With an empty database the worker still succeeds.
        assertTrue(runBlocking { w.doWork() } is ListenableWorker.Result.Success)
        val day = 86_400_000L; val now = System.currentTimeMillis()
        // Last 7 days: Seoudi 1,500 + Uber 400 + Carrefour 700 = 2,600 spent, with the own
        // transfer and the salary left out. The week before holds only Zara's 1,200, Old at 20
        // days falls in neither week, and Groceries totals 1,500 + 700 = 2,200.
        runBlocking {
            val dao = AppDb.get(app).dao()
            fun tx(m: String, minor: Long, ago: Long, cat: String, type: TxType = TxType.EXPENSE) =
                Tx(amountMinor = minor, type = type, merchant = m, timestamp = now - ago, category = cat)
            dao.insert(tx("Seoudi", 150_000, day, "Groceries"))
            dao.insert(tx("Uber", 40_000, 2 * day, "Transport"))
            dao.insert(tx("Carrefour", 70_000, 3 * day, "Groceries"))
            dao.insert(tx("Me", 900_000, day, "Own transfer"))
            dao.insert(tx("ACME", 4_200_000, day, "Salary", TxType.INCOME))
            dao.insert(tx("Zara", 120_000, 9 * day, "Shopping"))
            dao.insert(tx("Old", 999_900, 20 * day, "Shopping"))
        }
        assertTrue(runBlocking { TestListenableWorkerBuilder<ReviewWorker>(app).build().doWork() } is ListenableWorker.Result.Success)
        // Reads the review notification's EXTRA_TEXT, under notification id 7.
        val text = nm.getNotification(7).extras.getCharSequence("android.text").toString()
        assertEquals("Week review: spent ${money(260_000)} EGP (previous week ${money(120_000)}), most on Groceries (${money(220_000)})", text)
    }
}
