/*
 * Builds the ongoing, low-importance notification of a long-running service. It picks the title
 * from which receiver stops the service, creates the notification channel on first use, and
 * attaches a Cancel action that broadcasts to that receiver.
 */
package com.dalsaLix.services.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.dalsaLix.services.receivers.StopChatHistoryExportReceiver
import org.telegram.messenger.ApplicationLoader
import org.telegram.messenger.LocaleController
import org.telegram.messenger.R

/** The ongoing notification of a long-running service, titled by what it does, with a Cancel action that reaches [stopReceiver]. */
object ServiceNotificationsUtils {

    fun createCancellableNotification(
        channelId: String,
        iconResId: Int,
        stopReceiver: Class<out BroadcastReceiver>,
    ): NotificationCompat.Builder {
        val context = ApplicationLoader.applicationContext
        // The chat-export receiver gets the export title, and any other receiver gets the
        // own-messages deletion title.
        val title = LocaleController.getString(
            if (stopReceiver == StopChatHistoryExportReceiver::class.java) R.string.chat_export_history_notification_title else R.string.delete_own_messages_notification_title
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created only when missing, so an existing channel stays as it is and
            // the title names it only the first time.
            if (manager.getNotificationChannel(channelId) == null) {
                manager.createNotificationChannel(NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_LOW))
            }
        }
        // The request code is the channel id's hash, so each channel keeps its own pending intent,
        // and FLAG_UPDATE_CURRENT refreshes it on a repeat call.
        val stopIntent = PendingIntent.getBroadcast(
            context,
            channelId.hashCode(),
            Intent(context, stopReceiver),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // Returned unbuilt, so the caller can add to it before building it.
        return NotificationCompat.Builder(context, channelId)
            .setSmallIcon(iconResId)
            .setContentTitle(title)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .addAction(0, LocaleController.getString(R.string.Cancel), stopIntent)
    }
}
