/*
 * Gives an account slot's BirthdayController, for staticCurrentAccount by default.
 */
@file:JvmName("BirthdayExtKt")

package com.dalsaLix.fork.extensions

import org.telegram.messenger.BirthdayController

fun birthdayController(account: Int = staticCurrentAccount): BirthdayController = BirthdayController.getInstance(account)
