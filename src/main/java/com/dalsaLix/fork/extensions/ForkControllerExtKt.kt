/*
 * Keeps one ForkController per account slot, made lazily, and reaches its managers and their
 * settings through it. Every accessor here goes through forkController. The first call for a slot
 * builds the controller, and later calls for that slot get the same instance. The account argument
 * defaults to staticCurrentAccount.
 */
@file:JvmName("ForkControllerExtKt")

package com.dalsaLix.fork.extensions

import com.dalsaLix.fork.controller.ForkController
import com.dalsaLix.fork.manager.OtherManager
import com.dalsaLix.fork.manager.RecentDialogsManager
import com.dalsaLix.fork.model.settings.OtherSettings
import com.dalsaLix.fork.model.settings.hidden_dialogs.HiddenDialogsSettings
import com.dalsaLix.fork.model.settings.topics.TopicsSettings
import org.telegram.messenger.UserConfig

// The account's ForkController and the managers' settings most callers read.

private val forkControllers = arrayOfNulls<ForkController>(UserConfig.MAX_ACCOUNT_COUNT)

/** One ForkController per account slot, made on first use. */
fun forkController(account: Int = staticCurrentAccount): ForkController = synchronized(forkControllers) {
    // Locking the array makes the check and the create one step, so two threads cannot build two
    // controllers for one slot. A slot outside 0 until MAX_ACCOUNT_COUNT throws
    // ArrayIndexOutOfBoundsException.
    forkControllers[account] ?: ForkController(account).also { forkControllers[account] = it }
}

fun otherManager(account: Int = staticCurrentAccount): OtherManager = forkController(account).otherManager

fun otherSettings(account: Int = staticCurrentAccount): OtherSettings = otherManager(account).settings

fun recentDialogsManager(account: Int = staticCurrentAccount): RecentDialogsManager =
    forkController(account).recentDialogsManager

/**
 * The settings are cast, so this throws ClassCastException when the hidden dialogs manager holds
 * settings of another type.
 */
fun hiddenDialogsSettings(account: Int = staticCurrentAccount): HiddenDialogsSettings =
    forkController(account).hiddenDialogsManager.settings as HiddenDialogsSettings

fun topicsSettings(account: Int = staticCurrentAccount): TopicsSettings = forkController(account).topicsManager.settings
