package com.norraren

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

// Posts simple app notifications.
object Notifier {
    /**
     * Channel ID; changing it registers a new channel, and user settings for the old one do not
     * carry over.
     */
    private const val CH = "norraren"
    // Post [text] under this app's shared notification channel; [id] lets callers replace a previous notification.
    fun send(ctx: Context, id: Int, text: String) {
        val nm = ctx.getSystemService(NotificationManager::class.java)!!
        // Register the default-importance channel (idempotent) and post the notification with a big-text style.
        nm.createNotificationChannel(NotificationChannel(CH, "Norraren", NotificationManager.IMPORTANCE_DEFAULT))
        // This Builder constructor and notification channels both need API 26 or later.
        nm.notify(id, Notification.Builder(ctx, CH)
            .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle("Norraren")
            .setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).build())
    }
}
