@file:JvmName("AccountExtKt")

package com.dalsaLix.fork.extensions

import com.dalsaLix.fork.controller.ForkController
import com.dalsaLix.fork.manager.OtherManager
import com.dalsaLix.fork.manager.RecentDialogsManager
import com.dalsaLix.fork.model.settings.hidden_dialogs.HiddenDialogsSettings
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.model.settings.topics.TopicsSettings
import org.telegram.messenger.AccountInstance
import org.telegram.messenger.BirthdayController
import org.telegram.messenger.MediaDataController
import org.telegram.messenger.MessagesController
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

fun birthdayController(account: Int = staticCurrentAccount): BirthdayController = BirthdayController.getInstance(account)

fun UserConfig.isSelf(id: Long): Boolean = clientUserId == id

private val forkControllers = arrayOfNulls<ForkController>(UserConfig.MAX_ACCOUNT_COUNT)

/** One ForkController per account slot, made on first use. */
fun forkController(account: Int = staticCurrentAccount): ForkController = synchronized(forkControllers) {
    forkControllers[account] ?: ForkController(account).also { forkControllers[account] = it }
}

fun otherManager(account: Int = staticCurrentAccount): OtherManager = forkController(account).otherManager

fun otherSettings(account: Int = staticCurrentAccount): OtherSettings = otherManager(account).settings

fun recentDialogsManager(account: Int = staticCurrentAccount): RecentDialogsManager =
    forkController(account).recentDialogsManager

fun hiddenDialogsSettings(account: Int = staticCurrentAccount): HiddenDialogsSettings =
    forkController(account).hiddenDialogsManager.settings as HiddenDialogsSettings

fun topicsSettings(account: Int = staticCurrentAccount): TopicsSettings = forkController(account).topicsManager.settings
