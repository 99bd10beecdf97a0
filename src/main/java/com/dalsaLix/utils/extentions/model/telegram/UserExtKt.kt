/*
 * Helpers for Telegram users: a formatted full name, a username with a fallback, and a birthday
 * check for the signed-in account.
 */
package com.dalsaLix.utils.extentions.model.telegram

import com.dalsaLix.fork.extensions.birthdayController
import com.dalsaLix.fork.extensions.userConfig

import org.telegram.messenger.ContactsController
import org.telegram.tgnet.TLRPC

val TLRPC.User.fullName: String
    get() = ContactsController.formatName(first_name, last_name)

val TLRPC.User.safeUserName: String
    get() = username ?: usernames.firstOrNull { name -> name.active }?.username ?: ""

fun isCurrentUserBirthdayToday() = birthdayController().isToday(userConfig().clientUserId)
