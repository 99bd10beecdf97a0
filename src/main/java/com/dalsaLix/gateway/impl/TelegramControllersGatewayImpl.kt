/*
 * Implements the gateway by passing each account slot straight to the core's per-account instance
 * lookups. Defaults for the account come from the interface, since Kotlin overrides cannot
 * redeclare default values.
 */
package com.dalsaLix.gateway.impl

import com.dalsaLix.fork.controller.ForkController
import com.dalsaLix.fork.extensions.forkController
import com.dalsaLix.gateway.TelegramControllersGateway
import org.telegram.messenger.MessagesController
import org.telegram.messenger.NotificationCenter
import org.telegram.tgnet.ConnectionsManager

class TelegramControllersGatewayImpl : TelegramControllersGateway {
    override fun getNotificationCenter(account: Int): NotificationCenter = NotificationCenter.getInstance(account)

    override fun getGlobalNotificationCenter(): NotificationCenter = NotificationCenter.getGlobalInstance()

    override fun getMessagesController(account: Int): MessagesController = MessagesController.getInstance(account)

    override fun getConnectionsManager(account: Int): ConnectionsManager = ConnectionsManager.getInstance(account)

    /**
     * The fork controller comes from an extension on the slot number rather than from a
     * getInstance call.
     */
    override fun getForkController(account: Int): ForkController = account.forkController()
}
