/*
 * Builds the app's top-level Compose screens: the main scaffold, a lock screen and a crash report
 * screen, along with money formatting and SMS scan helpers. App keeps the navigation state in one
 * integer tab, a shared month and two dialog flags, and it picks one screen body from the tab,
 * passing each screen the view model and, where needed, the month and callbacks that move to
 * another tab. SMS scanning goes through requestScan. It scans at once when READ_SMS is granted;
 * otherwise it asks for permissions, and the launcher's callback scans if READ_SMS was allowed.
 * Export and restore open the system document pickers and hand the chosen URI to the view model,
 * which reports back through a toast.
 */
package com.norraren

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import java.time.LocalTime
import java.time.YearMonth
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow

/**
 * A label's list index is its tab number in App, and the bottom bar picks its icons by that same
 * index, so reordering this list changes the mapping.
 */
private val TABS = listOf("Home", "Activity", "Budgets", "Analysis", "Plan")

/**
 * Converts minor units to major units and rounds to a whole number with locale grouping, so 123456
 * becomes 1234.56 and prints as "1,235".
 */
fun money(minor: Long): String =
    "%,.0f".format(minor / 100.0)

/**
 * Delegates to collectAsState, which starts from the flow's current value, so the first
 * composition already sees a value.
 */
@Composable
fun <T> StateFlow<T>.collectAsStateL(): State<T> = collectAsState()

/** Shown in place of the app while the app lock is on. */
@Composable
fun LockScreen(onUnlock: () -> Unit) {
    Column(
        modifier = Modifier.fillMaxSize().padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(Icons.Filled.Lock, null, modifier = Modifier.size(56.dp),
            tint = MaterialTheme.colorScheme.primary)
        Spacer(Modifier.height(16.dp))
        Text("Norraren is locked", style = MaterialTheme.typography.titleLarge)
        Spacer(Modifier.height(16.dp))
        Button(onClick = onUnlock) { Text("Unlock") }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun App(
    quickAdd: MutableState<Boolean>,
    lockOn: Boolean,
    lockAvailable: Boolean,
    vm: MainVm = viewModel(),
    onLock: (Boolean) -> Unit,
) {
    val ctx = LocalContext.current
    // Ranges from 0 to 7 and is held with remember only. Leaving the composition resets it to
    // Home.
    var tab by remember { mutableIntStateOf(0) }
    // Starts at the current month and is shared by Home, Budgets and Analysis, so stepping the
    // month in one screen carries over to the others.
    var month by remember { mutableStateOf(YearMonth.now()) }
    // When this is non-null, an edit dialog is shown for that value. Setting it back to null
    // closes the dialog.
    var dialog by remember { mutableStateOf<Tx?>(null) }
    var adding by remember { mutableStateOf(false) }

    // Tabs 0-4 are the bottom bar; 5 = More, 6 = Audit, 7 = Explore.
    BackHandler(enabled = tab >= 5) {
        // Explore always returns to Analysis, no matter which screen opened it. Audit returns to
        // More, and More returns to Home.
        tab = when (tab) {
            6 -> 5
            7 -> 3
            else -> 0
        }
    }

    // Only the READ_SMS result is checked. If it is denied, nothing happens, and the answers for
    // the other requested permissions are ignored.
    val perm = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        if (it[Manifest.permission.READ_SMS] == true) scan(vm, ctx)
    }
    // Runs once each time App enters composition, so opening the app either triggers a scan or
    // shows the permission request.
    LaunchedEffect(Unit) { requestScan(ctx, perm, vm) }
    // Resets the flag to false so that a later true counts as a new change of key and opens the
    // add dialog again.
    LaunchedEffect(quickAdd.value) { if (quickAdd.value) { adding = true; quickAdd.value = false } }

    // A null URI means the picker was cancelled, and in that case nothing is exported and no toast
    // is shown.
    val exportLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument("text/csv")
    ) { uri -> uri?.let { vm.export(it) { ok -> toast(ctx, if (ok) "Exported" else "Export failed") } } }

    // Accepts any file type. The toast shows the count that the view model reports.
    val restoreLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> uri?.let { vm.import(it) { n -> toast(ctx, "Restored $n transactions") } } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when (tab) {
                            // Kept only while this branch stays composed, so the greeting is
                            // worked out again each time Home is reselected. For example, at 16:59
                            // the hour is 16, which gives "Good afternoon", and hours 21 to 4 fall
                            // to "Good night".
                            0 -> remember {
                                when (LocalTime.now().hour) {
                                    in 5..11 -> "Good morning"
                                    in 12..16 -> "Good afternoon"
                                    in 17..20 -> "Good evening"
                                    else -> "Good night"
                                }
                            }
                            // Tabs 2 and 3 have no title of their own and show "Norraren".
                            1 -> "Transactions"
                            4 -> "Growth plan"
                            5 -> "More"
                            6 -> "Audit"
                            7 -> "Explore"
                            else -> "Norraren"
                        }
                    )
                },
                actions = {
                    IconButton(onClick = { tab = 5 }) { Icon(Icons.Filled.MoreVert, "More") }
                    AnimatedVisibility(
                        visible = tab == 0,
                        enter = fadeIn(),
                        exit = fadeOut(),
                    ) {
                        // Shown only on Home. It uses the same permission path as the startup
                        // scan.
                        IconButton(onClick = { requestScan(ctx, perm, vm) }) {
                            Icon(Icons.Filled.Refresh, "Scan SMS")
                        }
                    }
                },
            )
        },
        bottomBar = {
            NavigationBar {
                TABS.forEachIndexed { i, label ->
                    val icon = when (i) {
                        0 -> Icons.Filled.Home
                        1 -> Icons.Filled.List
                        2 -> Icons.Filled.Star
                        3 -> Icons.Filled.Info
                        else -> Icons.Filled.Favorite
                    }
                    // When the tab is 5, 6 or 7, no item is selected.
                    NavigationBarItem(
                        selected = tab == i,
                        onClick = { tab = i },
                        icon = { Icon(icon, label) },
                        label = { Text(label) },
                    )
                }
            }
        },
        floatingActionButton = {
            if (tab <= 1) {
                // Appears only on Home and Activity, the two tabs where the tab value is 1 or
                // less.
                FloatingActionButton(onClick = { adding = true }) {
                    Icon(Icons.Filled.Add, "Add transaction")
                }
            }
        },
    ) { pad ->
        Column(Modifier.padding(pad).padding(horizontal = 16.dp)) {
            // Both lambdas write to the shared month, so Home, Budgets and Analysis step through
            // the same months.
            val prev = { month = month.minusMonths(1) }
            val next = { month = month.plusMonths(1) }
            when (tab) {
                0 -> Home(vm, month, prev, next)
                1 -> Activity(vm) { dialog = it }
                2 -> Budgets(vm, month, prev, next)
                // The trailing callback switches to Explore.
                3 -> Analysis(vm, month, prev, next) { tab = 7 }
                4 -> Plan(vm)
                5 -> More(
                    vm = vm,
                    lockOn = lockOn,
                    lockAvailable = lockAvailable,
                    onLock = onLock,
                    onOpenAudit = { tab = 6 },
                    onOpenExplore = { tab = 7 },
                    onExport = { exportLauncher.launch("norraren.csv") },
                    onRestore = { restoreLauncher.launch(arrayOf("*/*")) },
                    onScan = { requestScan(ctx, perm, vm) },
                )
                // The else branch covers tab 6 (Audit).
                7 -> Explore(vm)
                else -> Audit(vm)
            }
        }
    }

    // The add path passes null as the first argument. Dismissing and saving both clear adding, and
    // saving calls vm.add before it closes.
    if (adding) TxDialog(null, { adding = false }) { tx -> vm.add(tx); adding = false }
    // Edits the value that Activity reported. Saving calls vm.update, then clears dialog to close
    // it.
    dialog?.let { tx -> TxDialog(tx, { dialog = null }) { updated -> vm.update(updated); dialog = null } }
}

private fun toast(ctx: Context, s: String) =
    Toast.makeText(ctx, s, Toast.LENGTH_SHORT).show()

/**
 * Returns the view model's Job, which the callers here ignore. The toast shows the number of new
 * items reported.
 */
private fun scan(vm: MainVm, ctx: Context): Job =
    vm.scan { n -> toast(ctx, "Imported $n new transactions") }

/** Scans right away when SMS access is granted, otherwise asks for the SMS and notification permissions. */
private fun requestScan(
    ctx: Context,
    perm: ActivityResultLauncher<Array<String>>,
    vm: MainVm,
) {
    // Checks only READ_SMS. Once it is granted, the scan runs without asking again for RECEIVE_SMS
    // or POST_NOTIFICATIONS.
    if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.READ_SMS)
        == PackageManager.PERMISSION_GRANTED
    ) scan(vm, ctx) else perm.launch(
        arrayOf(Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
            Manifest.permission.POST_NOTIFICATIONS)
    )
}

/**
 * The full-screen panel shown after a crash. The "copy" button writes the
 * trace to the clipboard so it can be pasted wherever the user likes.
 */
@Composable
fun CrashScreen(trace: String, onContinue: () -> Unit) {
    val clipboard = LocalClipboardManager.current
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("Norraren crashed last time", style = MaterialTheme.typography.titleLarge)
        Text(
            "Copy this and send it so it can be fixed. It contains no amounts or messages.",
            style = MaterialTheme.typography.bodySmall,
        )
        // The weight makes the trace take the leftover height and scroll inside it, so the buttons
        // stay visible at the bottom.
        Text(
            trace,
            fontFamily = FontFamily.Monospace,
            fontSize = 10.sp,
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // If setting the clipboard throws, runCatching swallows the exception and the user
            // sees no message.
            Button(onClick = {
                runCatching { clipboard.setText(AnnotatedString(trace)) }
            }) { Text("Copy report") }
            OutlinedButton(onClick = onContinue) { Text("Continue") }
        }
    }
}
