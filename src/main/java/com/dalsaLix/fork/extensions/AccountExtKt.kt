/*
 * Shortcuts to the messenger's per-account singletons. Each takes an account slot and defaults to
 * the selected one. The default is read from UserConfig.selectedAccount on every call, so calls
 * without an argument follow an account switch, while passing an account pins the instance.
 */
@file:JvmName("AccountExtKt")

package com.dalsaLix.fork.extensions

import org.telegram.messenger.AccountInstance
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.MessagesStorage
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager

/** The account slot that the app shows now. */
val staticCurrentAccount: Int
    get() = UserConfig.selectedAccount

fun userConfig(account: Int = staticCurrentAccount): UserConfig = UserConfig.getInstance(account)

fun messagesController(account: Int = staticCurrentAccount): MessagesController = MessagesController.getInstance(account)

fun notificationCenter(account: Int = staticCurrentAccount): NotificationCenter = NotificationCenter.getInstance(account)

fun connectionsManager(account: Int = staticCurrentAccount): ConnectionsManager = ConnectionsManager.getInstance(account)

fun mediaDataController(account: Int = staticCurrentAccount): MediaDataController = MediaDataController.getInstance(account)

fun accountInstance(account: Int = staticCurrentAccount): AccountInstance = AccountInstance.getInstance(account)

fun messagesStorage(account: Int = staticCurrentAccount): MessagesStorage = MessagesStorage.getInstance(account)

/**
 * Compares id with this config's clientUserId, so the answer holds only for the account this
 * UserConfig belongs to.
 */
fun UserConfig.isSelf(id: Long): Boolean = clientUserId == id
