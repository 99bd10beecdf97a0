/*
 * Declares access to the messenger's per-account singletons. Every getter except the global
 * notification center takes an account slot, whose default is read from UserConfig.selectedAccount
 * at each call.
 */
package com.dalsaLix.gateway

import com.dalsaLix.fork.controller.ForkController
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.messenger.UserConfig
import org.telegram.tgnet.ConnectionsManager

/**
 * The messenger's per-account controllers, by default those of the selected account.
 */
interface TelegramControllersGateway {
    fun getNotificationCenter(account: Int = UserConfig.selectedAccount): NotificationCenter

    /**
     * Not tied to any account slot, so it takes no account argument.
     */
    fun getGlobalNotificationCenter(): NotificationCenter

    fun getMessagesController(account: Int = UserConfig.selectedAccount): MessagesController

    fun getConnectionsManager(account: Int = UserConfig.selectedAccount): ConnectionsManager

    fun getForkController(account: Int = UserConfig.selectedAccount): ForkController
}
