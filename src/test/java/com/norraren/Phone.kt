package com.norraren

import android.Manifest
import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ApplicationProvider
import com.norraren.stubs.FakeSmsProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The phone around the app, as the start and the tests set it up: an SMS inbox, granted permissions, a fresh database. */
object Phone {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /** Installs the inbox stand-in over [inbox] (a copy, so tests may append) and grants what a user taps Allow for. */
    fun setUp(inbox: String? = File("stubs/inbox.txt").readText(), grant: Boolean = true): File {
        AppDb::class.java.getDeclaredField("inst").apply { isAccessible = true }.set(null, null)
        val f = File.createTempFile("inbox", ".txt").apply { deleteOnExit(); writeText(inbox.orEmpty()) }
        FakeSmsProvider.file = f
        Robolectric.setupContentProvider(FakeSmsProvider::class.java, "sms")
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.POST_NOTIFICATIONS)
        return f
    }

    /** Passes the app lock the way the phone's owner does: the system prompt shows, and it is answered with a match. */
    fun ComposeTestRule.unlock() {
        waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForIdle()
    }

    /** Waits until a toast starting with [prefix] shows and returns its text. */
    fun ComposeTestRule.awaitToast(prefix: String, ms: Long = 20_000): String {
        val end = System.currentTimeMillis() + ms
        while (ShadowToast.getTextOfLatestToast()?.startsWith(prefix) != true) {
            check(System.currentTimeMillis() < end) { "no toast \"$prefix...\" after $ms ms" }
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        waitForIdle()
        return ShadowToast.getTextOfLatestToast()
    }

    /** Every text on the screen, in tree order. */
    fun ComposeTestRule.texts(): List<String> {
        val out = mutableListOf<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.config.getOrNull(SemanticsProperties.EditableText)?.let { out += it.text }
            n.children.forEach(::walk)
        }
        onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::walk)
        return out
    }

    /** Draws the activity's window into a PNG. */
    fun screenshot(a: android.app.Activity, file: File) {
        val v = a.window.decorView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        file.parentFile?.mkdirs(); file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
