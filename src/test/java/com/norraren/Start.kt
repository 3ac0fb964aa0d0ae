package com.norraren

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.norraren.Phone.awaitToast
import com.norraren.Phone.texts
import com.norraren.Phone.unlock
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start (README): MainActivity on the Robolectric phone with the sample inbox (stubs/inbox.txt, or
 * -Dnorraren.inbox=FILE) and the permissions granted; unlocks the app lock as the owner would, prints the screen after the first scan and writes
 * target/start.png. Run with: mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h1400dp-xhdpi")
class Start {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        Phone.setUp(File(System.getProperty("norraren.inbox") ?: "stubs/inbox.txt").readText())
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            compose.unlock()
            val toast = compose.awaitToast("Imported")
            println("---- toast: $toast")
            println("---- screen:")
            compose.texts().forEach { println("  $it") }
            sc.onActivity { Phone.screenshot(it, File("target/start.png")) }
            println("---- screenshot: target/start.png")
        }
    }
}
