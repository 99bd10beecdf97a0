/*
 * Lets an account slot number reach that account's messenger objects through receiver calls. Six
 * accessors forward the slot to same-named top-level functions. messagesStorage and
 * notificationsController call getInstance themselves. runOnTelegramDatabaseThread hands work to
 * the storage queue of the slot's MessagesStorage.
 */
@file:JvmName("AccountReceiverExtKt")

package com.dalsaLix.fork.extensions

import org.telegram.messenger.AccountInstance
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.NotificationsController
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager

// Accessors on an account slot number, e.g. currentAccount.messagesController().

fun Int.userConfig(): UserConfig = userConfig(this)

fun Int.messagesController(): MessagesController = messagesController(this)

fun Int.notificationCenter(): NotificationCenter = notificationCenter(this)

fun Int.connectionsManager(): ConnectionsManager = connectionsManager(this)

fun Int.mediaDataController(): MediaDataController = mediaDataController(this)

fun Int.accountInstance(): AccountInstance = accountInstance(this)

fun Int.messagesStorage(): MessagesStorage = MessagesStorage.getInstance(this)

fun Int.notificationsController(): NotificationsController = NotificationsController.getInstance(this)

/** Runs on the account's database queue. */
fun Int.runOnTelegramDatabaseThread(runnable: () -> Unit) {
    // The runnable goes onto the queue instead of running here, so this call returns before it
    // runs.
    messagesStorage().storageQueue.postRunnable(runnable)
}
