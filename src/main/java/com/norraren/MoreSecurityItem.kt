/*
 * Renders the Security item of the More list: an app-lock switch beside its explanation, then
 * notes on where data is kept.
 */
package com.norraren

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

// ---------------- More ----------------

// Security section of the More list: app lock toggle plus privacy notes.
@Composable
internal fun LazyItemScope.MoreSecurityItem(
    lockAvailable: Boolean,
    lockOn: Boolean,
    onLock: (Boolean) -> Unit,
) {
    Section("Security") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the text column whatever width the switch leaves, so long text wraps
            // and the switch stays at the right edge.
            Column(Modifier.weight(1f)) {
                Text("Lock the app")
                Muted("Unlock with fingerprint, face or your phone PIN. Relocks after 30 s away; hides screenshots and the app preview.")
            }
            // The switch only reports the requested value through onLock; it shows whatever lockOn
            // says, so the caller must update lockOn or the switch stays unchanged. It is disabled
            // whenever lockAvailable is false.
            Switch(checked = lockOn, onCheckedChange = onLock, enabled = lockAvailable)
        }
        // Shown exactly when the switch is disabled.
        if (!lockAvailable) Text("Set a screen lock (PIN, pattern or fingerprint) in Android settings to enable this.", color = ink().alert, style = MaterialTheme.typography.bodySmall)
        // Shown whether or not the lock is on.
        Muted("Data stays on this phone and is excluded from Android cloud backup. The home-screen widget shows your safe-to-spend number without unlocking — remove it if that bothers you.")
    }
}
