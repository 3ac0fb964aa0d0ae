package com.norraren

import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.io.File
import java.util.concurrent.TimeUnit

// FragmentActivity (not ComponentActivity) because the biometric prompt requires it.
class MainActivity : FragmentActivity() {

    /**
     * Set from the "add" extra on launch and on new intents; only ever set to true here, never
     * cleared in this class.
     */
    val quickAdd = mutableStateOf(false)
    val lockOn = mutableStateOf(true)
    val unlocked = mutableStateOf(false)
    /**
     * Starts at 0 on a fresh launch, so the first onStart sees a huge gap and stays locked. elapsedRealtime counts
     * deep sleep and ignores wall-clock changes.
     */
    private var stoppedAt = 0L
    /**
     * Guards against stacking prompts when onStart and the lock screen both call prompt(). Failed
     * attempts keep the prompt open, so this clears only on success or error.
     */
    private var prompting = false
    private val auth = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.DEVICE_CREDENTIAL

    // The lock needs a strong biometric or at least a device PIN/pattern/password to fall back to.
    fun lockAvailable() = BiometricManager.from(this).canAuthenticate(auth) == BiometricManager.BIOMETRIC_SUCCESS

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val prefs = getSharedPreferences("sec", MODE_PRIVATE)
        lockOn.value = prefs.getBoolean("lock", true)
        if (lockOn.value) window.addFlags(WindowManager.LayoutParams.FLAG_SECURE) // hide from recents + screenshots
        // A recreated activity (rotation) keeps its unlock and its time away, and doesn't reread the launch extra.
        unlocked.value = savedInstanceState?.getBoolean("unlocked") == true
        stoppedAt = savedInstanceState?.getLong("stoppedAt") ?: 0L
        quickAdd.value = savedInstanceState == null && intent?.getBooleanExtra("add", false) == true
        // KEEP leaves an existing schedule alone, so relaunching doesn't restart the 7-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(
            "weekly-review", ExistingPeriodicWorkPolicy.KEEP,
            PeriodicWorkRequestBuilder<ReviewWorker>(7, TimeUnit.DAYS).build()
        )

        // Crash sink: write the stack trace to our own file so it can be shown on the
        // next launch, then pass the crash on to the previous handler.
        val crashFile = File(filesDir, "crash.txt")
        val old = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // never let a logging failure here mask the original crash
            runCatching { crashFile.writeText(Log.getStackTraceString(e).take(4000)) }
            old?.uncaughtException(t, e)
        }
        // Read once at creation; the crash screen takes priority over the lock screen until it is
        // dismissed, which deletes the file.
        val lastCrash = mutableStateOf(runCatching { if (crashFile.exists()) crashFile.readText() else null }.getOrNull())

        setContent { NorrarenTheme {
            val c = lastCrash.value
            if (c != null) {
                CrashScreen(c) { crashFile.delete(); lastCrash.value = null }
            } else if (lockOn.value && !unlocked.value) {
                LockScreen(::prompt)
            } else {
                App(quickAdd, lockOn.value, lockAvailable()) { v ->
                    prefs.edit().putBoolean("lock", v).apply(); lockOn.value = v
                    window.setFlags(if (v) WindowManager.LayoutParams.FLAG_SECURE else 0, WindowManager.LayoutParams.FLAG_SECURE)
                }
            }
        } }
    }

    override fun onStart() {
        super.onStart()
        // lock again if we've been away longer than the grace period
        if (SystemClock.elapsedRealtime() - stoppedAt > 30_000) unlocked.value = false
        // prompt automatically whenever the app comes to the foreground locked
        if (lockOn.value && !unlocked.value) prompt()
    }

    override fun onStop() { super.onStop(); stoppedAt = SystemClock.elapsedRealtime() }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("unlocked", unlocked.value); outState.putLong("stoppedAt", stoppedAt)
    }

    fun prompt() {
        if (prompting) return
        if (!lockAvailable()) { unlocked.value = true; return } // no PIN at all → nothing to gate with
        prompting = true
        BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                prompting = false; unlocked.value = true
            }
            override fun onAuthenticationError(code: Int, msg: CharSequence) { prompting = false }
        }).authenticate(
            BiometricPrompt.PromptInfo.Builder().setTitle("Unlock Norraren")
                .setSubtitle("Fingerprint, face or phone PIN").setAllowedAuthenticators(auth).build()
        )
    }

    override fun onNewIntent(intent: Intent) { super.onNewIntent(intent); if (intent.getBooleanExtra("add", false)) quickAdd.value = true }
}
