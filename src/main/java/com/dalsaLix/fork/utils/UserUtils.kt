package com.dalsaLix.fork.utils

import org.telegram.messenger.UserConfig

/**
 * The signed-in accounts of the app's slots.
 */
object UserUtils {

    /** The user ids of the signed-in slots, in slot order. */
    @JvmStatic
    fun getActiveUserIds(): List<Long> = (0 until UserConfig.MAX_ACCOUNT_COUNT)
        .map(UserConfig::getInstance)
        .filter { it.isClientActivated() }
        .map { it.clientUserId }

    @JvmStatic
    fun isUserActive(userId: Long): Boolean = userId in getActiveUserIds()

    /** The slot signed in as userId, else the selected slot. */
    @JvmStatic
    fun getSelectedAccountPositionByUserId(userId: Long): Int = (0 until UserConfig.MAX_ACCOUNT_COUNT)
        .firstOrNull { UserConfig.getInstance(it).run { isClientActivated() && clientUserId == userId } }
        ?: UserConfig.selectedAccount
}
