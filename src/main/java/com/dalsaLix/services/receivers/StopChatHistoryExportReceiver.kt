package com.dalsaLix.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalsaLix.services.ChatHistoryExportService

/** The export notification's Cancel: stops the export service, which then ends the export. */
class StopChatHistoryExportReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        context.stopService(Intent(context, ChatHistoryExportService::class.java))
    }
}
