package com.dalsaLix.services.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.dalsaLix.services.DeleteOwnMessagesService

/** The deletion notification's Cancel: stops the service, which then ends the deletion. */
class StopDeleteOwnMessagesReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        context.stopService(Intent(context, DeleteOwnMessagesService::class.java))
    }
}
